/*
 * Tests Main end to end: each test writes files into a new temporary folder, runs Main there in a
 * child JVM, then checks the exit code, the merged output or complete.log. run returns the exit
 * code with the stdout and stderr text.
 */
package top.e404.keil_script

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Timeout
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Runs Main as its users do, in a child java process inside a fresh folder, with Keil's tools
 * linked to the stand-ins in stubs/keil.
 */
class MainTest {
    private val dir: File = Files.createTempDirectory("keil").toFile()

    private fun run(vararg props: String): Pair<Int, String> {
        val p = ProcessBuilder(
            listOf(
                File(System.getProperty("java.home"), "bin/java").path, "-Dfile.encoding=UTF-8", *props,
                "-cp", System.getProperty("java.class.path"), "top.e404.keil_script.Main"
            )
        ).directory(dir).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, because waiting first could block once the
        // child fills the pipe.
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        return p.waitFor() to out
    }

    private fun project(vararg sources: Pair<String, String>, filter: String = "[]") {
        val keil = dir.resolve("keil").apply { mkdirs() }
        for (t in listOf("C51", "A51", "BL51", "OH51")) {
            // Each of the four tool names becomes a symbolic link in dir, pointing at the
            // same-named file under stubs/keil.
            Files.createSymbolicLink(dir.resolve("keil\\$t.EXE").toPath(), File("stubs/keil/$t.EXE").absoluteFile.toPath())
        }
        // filter is inserted unquoted, so callers pass YAML list text.
        dir.resolve("config.yml").writeText("keil_bin_dir_path: '$keil'\nlog_filter: $filter\ntarget: main\n")
        for ((name, text) in sources) dir.resolve("src/$name").apply { parentFile.mkdirs() }.writeText(text)
        dir.resolve("environment").mkdirs()
        dir.resolve("environment/STARTUP.A51").writeText("NAME ?C_STARTUP\nEND\n")
        dir.resolve("environment/C51S.LIB").writeText("")
    }

    private fun log() = dir.resolve("complete.log").readText()

    @Test
    fun firstRunWritesTheBundledConfigAndStops() {
        val (code, out) = run("-Dcfg_path=${dir.resolve("my.yml")}")
        // The config path comes from a property; the copied default names a Keil folder whose
        // tools are missing, so Main exits with 1.
        assertEquals(1, code)
        assertContains(out, "keil(C:\\Keil_v5\\C51\\BIN)的可执行文件不存在")
        assertEquals(javaClass.classLoader.getResource("config.yml")!!.readText(), dir.resolve("my.yml").readText())
    }

    @Test
    @Timeout(60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun buildsTheHexFromEverySource() {
        // big.c's warnings are more output than a pipe holds.
        val big = (1..10000).joinToString("") { "#warning $it\n" }
        project("main.c" to "void main(void) {}\n", "led.c" to "void led(void) {}\n", "big.c" to big)
        dir.resolve("build").mkdirs()
        // This object was not built in this run, so it must not reach BL51.
        dir.resolve("build/OLD.OBJ").writeText("stale")
        assertEquals(0, run().first)
        assertTrue(dir.resolve("build/main.hex").isFile)
        // The BL51 section is the log text between the BL51: and OH51: markers.
        val bl51 = log().substringAfter("BL51:").substringBefore("OH51:")
        for (obj in listOf("main.OBJ", "led.OBJ", "STARTUP.OBJ")) assertContains(bl51, obj)
        assertFalse("OLD.OBJ" in bl51)
        // Seeing the last of 10000 warnings shows no output was lost.
        assertContains(log(), "[WARN] #warning 10000\n")
    }

    @Test
    fun logFilterAndLevels() {
        project(
            "a.c" to "#warning careful\n", "b.c" to "#error broken\n",
            filter = "['C51 COMPILING: .*a\\.c', 'COMPILING', '[']"
        )
        run()
        val log = log()
        assertFalse("C51 COMPILING: ${dir.resolve("src/a.c")}" in log)
        assertContains(log, "[ERROR] C51 COMPILING: ${dir.resolve("src/b.c")}")
        assertContains(log, "[WARN] 跳过错误的正则: [")
        assertContains(log, "[WARN] #warning careful")
        assertContains(log, "[ERROR] #error broken")
    }
}

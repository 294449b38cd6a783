/*
 * Builds an 8051 program with the C51 command-line tools: every .c file in src goes through
 * C51.EXE, environment\STARTUP.A51 goes through A51.EXE, the .LST and .OBJ outputs are moved into
 * build, and BL51.EXE then OH51.EXE link and convert them. Each tool runs as a child process
 * handed to Log.wait, whose integer callback argument picks the level for Log.printOut.
 * Config.load must run first, because all tool paths and the target name come from Config.cfg.
 */
package top.e404.keil_script

import java.io.File
import kotlin.system.exitProcess

object Main {
    private val buildDir = File("build")
    private val srcDir = File("src")
    private val envDir = File("environment")
    private val runtime = Runtime.getRuntime()

    /**
     * If a plain file sits at the path, it is deleted so that mkdirs can create the directory; an
     * existing directory is kept.
     */
    private fun initAsDir(dir: File) {
        if (dir.isFile) dir.delete()
        dir.mkdirs()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        Log.info("开始处理")
        Config.load()
        initAsDir(buildDir)
        // Clears build so that the link step, which takes every .OBJ found there, sees only this
        // run's objects.
        buildDir.listFiles()?.forEach(File::deleteRecursively)
        initAsDir(srcDir)
        initAsDir(envDir)
        complete()
        Log.close()
    }

    fun complete() {
        (srcDir.listFiles { _, name ->
            name.endsWith(".c", true)
        } ?: emptyArray()).forEach {
            val p = runtime.exec(
                arrayOf(
                    "${Config.cfg.keilBinDirPath}\\C51.EXE",
                    it.absolutePath
                )
            )
            Log.log()
            Log.info("编译${it.path}:")
            // 0 maps to DEBUG, 1 to WARN, any other value to ERROR.
            Log.wait(p) { e ->
                Log.printOut(
                    p, when (e) {
                        0 -> "DEBUG"
                        1 -> "WARN"
                        else -> "ERROR"
                    }
                )
            }
        }
        // Unlike the .c filter, this match is case-sensitive. Same-named files in build are
        // replaced.
        srcDir.listFiles { _, name ->
            name.endsWith(".LST") || name.endsWith(".OBJ")
        }?.forEach {
            val target = buildDir.resolve(it.name)
            if (target.exists()) target.deleteRecursively()
            it.renameTo(buildDir.resolve(it.name))
        }
        var p = runtime.exec(
            arrayOf(
                "${Config.cfg.keilBinDirPath}\\A51.EXE",
                "environment\\STARTUP.A51"
            )
        )
        Log.log()
        Log.info("编译STARTUP:")
        Log.wait(p) { e ->
            Log.printOut(p, if (e == 0) "DEBUG" else "WARN")
        }
        envDir.listFiles { _, name ->
            name.endsWith(".LST") || name.endsWith(".OBJ")
        }!!.forEach {
            val t = buildDir.resolve(it.name)
            t.delete()
            it.renameTo(t)
        }
        val lib = buildDir.resolve("C51S.LIB")
        // The library is copied only when it is absent, so later runs reuse the copy.
        if (!lib.exists()) envDir.resolve("C51S.LIB").copyTo(lib)
        val fs = buildDir.listFiles { _, name ->
            name.endsWith(".OBJ")
        }!!
        p = runtime.exec(
            arrayOf(
                "${Config.cfg.keilBinDirPath}\\BL51.EXE",
                "C51S.LIB," + fs.joinToString(",") {
                    it.name
                },
                "TO",
                Config.cfg.target
            ), arrayOf(), buildDir
        )
        Log.log()
        Log.info("BL51:")
        Log.wait(p) { e ->
            Log.printOut(p, if (e == 0) "DEBUG" else "WARN")
        }
        p = runtime.exec(
            arrayOf(
                "${Config.cfg.keilBinDirPath}\\OH51.EXE",
                Config.cfg.target
            ), arrayOf(), buildDir
        )
        Log.log()
        Log.info("OH51:")
        Log.wait(p) { e ->
            Log.printOut(p, if (e == 0) "DEBUG" else "WARN")
        }
        val hex = buildDir.resolve(Config.cfg.target + ".hex")
        if (hex.exists()) {
            Log.info("构建成功, ${hex.absolutePath}")
            // This ends the JVM, so Log.close in main runs only when no hex file appears.
            exitProcess(0)
        }
    }
}

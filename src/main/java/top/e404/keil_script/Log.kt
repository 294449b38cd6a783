package top.e404.keil_script

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CompletableFuture

object Log {
    private val logFile = File("complete.log")
    /**
     * Opening the stream truncates any log left from an earlier run.
     */
    private val fos: FileOutputStream = logFile.outputStream()
    private val dateFormatter = SimpleDateFormat("HH:mm:ss")
    private fun now(): String = dateFormatter.format(Date())
    fun log(lvl: String, content: String) {
        val log = "[${now()}] [$lvl] $content"
        println(log)
        fos.write("$log\n".toByteArray())
    }

    fun debug(content: String) = log("DEBUG", content)
    fun info(content: String) = log("INFO", content)
    fun warn(content: String) = log("WARN", content)
    fun error(content: String) = log("ERROR", content)

    /**
     * Each tool's output, stdout then stderr, as read by [wait] for [printOut].
     */
    private val outputs = HashMap<Process, String>()

    fun wait(p: Process, block: (Int) -> Unit = {}) {
        // Both streams are read while the tool runs, so it never blocks on a full pipe.
        val err = CompletableFuture.supplyAsync { p.errorStream.use { it.readBytes() } }
        outputs[p] = p.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8) + "\n" + err.get().toString(Charsets.UTF_8)
        p.waitFor()
        block(p.exitValue())
    }

    fun printOut(p: Process, lvl: String) {
        // Logs the full output that wait read, so nothing is shown until the tool exits.
        outputs.remove(p)!!.lines()
            .filterNot { line ->
                Config.filter.any {
                    // A line is hidden only when a pattern matches the whole line, not just part
                    // of it.
                    line.matches(it)
                } || line.isBlank()
            }.forEach {
                log(lvl, it)
            }
    }

    fun log() = log("INFO", "")
    /**
     * Must be called once at exit; later log calls would fail on the closed stream.
     */
    fun close() = fos.close()
}

/*
 * Loads settings from a YAML file into the shared cfg, first copying a bundled default there when
 * the file is absent. load must run before cfg or filter is read. It decodes the file, then verify
 * exits when the Keil directory is missing and compiles log_filter patterns into filter, skipping
 * invalid ones with a warning.
 */
package top.e404.keil_script

import com.charleskorn.kaml.Yaml
import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlin.system.exitProcess

@Serializable
data class Config(
    @SerialName("keil_bin_dir_path")
    val keilBinDirPath: String,
    @SerialName("log_filter")
    val logFilter: List<String>,
    val target: String,
) {
    companion object {
        lateinit var cfg: Config
            private set
        /**
         * Taken from the cfg_path system property; a null or empty value falls back to config.yml
         * in the working directory.
         */
        private val configPath: String = System.getProperty("cfg_path").let { if (it.isNullOrEmpty()) "config.yml" else it }
        private val cfgFile: File = File(configPath)
        val filter = mutableListOf<Regex>()
        fun load() {
            if (!cfgFile.exists()) {
                // The bundled config.yml resource must exist, or the !! throws.
                Config::class.java.classLoader.getResourceAsStream("config.yml")!!.use { ins ->
                    FileOutputStream(cfgFile).use { fos ->
                        ins.copyTo(fos)
                    }
                }
            }
            cfg = Yaml.default.decodeFromString(cfgFile.readText())
            verify()
        }

        private fun verify() {
            if (!File(cfg.keilBinDirPath).exists()) {
                println("keil(${cfg.keilBinDirPath})的可执行文件不存在")
                exitProcess(1)
            }
            filter += cfg.logFilter.mapNotNull { pattern ->
                runCatching { Regex(pattern) }.getOrElse {
                    Log.log("WARN", "跳过错误的正则: $pattern")
                    null
                }
            }
        }
    }
}

// Stand-in for the Paper server API (org.bukkit.plugin.java): just what Mo'Afks calls.
package org.bukkit.plugin.java

import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.plugin.configuration.PluginMeta
import java.io.File
import java.io.InputStream
import java.util.logging.Logger
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile

/** The base of a plug-in's main class; the host sets it up, then enables it. */
abstract class JavaPlugin : Plugin {
    private var meta: PluginDescriptionFile? = null
    private var folder: File? = null
    private var log: Logger? = null

    final override var isEnabled = false
        private set

    override val description: PluginDescriptionFile get() = meta ?: error("Plugin isn't set up yet")
    val pluginMeta: PluginMeta get() = description
    override val name: String get() = description.name
    override val dataFolder: File get() = folder ?: error("Plugin isn't set up yet")
    override val logger: Logger get() = log ?: error("Plugin isn't set up yet")
    override val server: Server get() = Bukkit.getServer()

    open fun onEnable() {}
    open fun onDisable() {}

    internal fun init(description: PluginDescriptionFile, dataFolder: File, logger: Logger) {
        meta = description
        folder = dataFolder
        log = logger
    }

    internal fun enabled(value: Boolean) { isEnabled = value }

    /** A file bundled in the plug-in's jar (here, its classpath), or null. */
    fun getResource(filename: String): InputStream? = javaClass.classLoader.getResourceAsStream(filename)

    /** Copies a bundled file into the data folder; an existing one is kept unless [replace]. */
    fun saveResource(resourcePath: String, replace: Boolean) {
        val path = resourcePath.replace('\\', '/')
        val input = getResource(path) ?: throw IllegalArgumentException("The embedded resource '$path' cannot be found")
        val out = File(dataFolder, path)
        input.use {
            if (out.exists() && !replace) {
                logger.warning("Could not save ${out.name} to $out because ${out.name} already exists.")
                return
            }
            out.parentFile.mkdirs()
            out.outputStream().use { o -> it.copyTo(o) }
        }
    }

    /** Paper's way to add a command: "/label" (and "/name:label") runs it after its permission check. */
    fun registerCommand(label: String, command: BasicCommand) {
        server.commands[label.lowercase()] = this to command
        server.commands["${name.lowercase()}:${label.lowercase()}"] = this to command
    }

    override fun toString() = description.fullName
}

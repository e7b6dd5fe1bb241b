// Stand-in for the Paper server API (org.bukkit.plugin): just what Mo'Afks, bStats and the stand-in server call.
package org.bukkit.plugin

import io.papermc.paper.plugin.configuration.PluginMeta
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.craftbukkit.Host
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

interface Plugin {
    val name: String
    val dataFolder: File
    val description: PluginDescriptionFile
    val logger: Logger
    val isEnabled: Boolean
    val server: Server
}

/** plugin.yml. */
class PluginDescriptionFile(
    override val name: String,
    override val version: String,
    val main: String,
    /** Permission name to its default: "true", "false", "op" or "not op". */
    val permissions: Map<String, String> = emptyMap(),
) : PluginMeta {
    val fullName: String get() = "$name v$version"

    companion object {
        fun load(yaml: YamlConfiguration): PluginDescriptionFile = PluginDescriptionFile(
            name = yaml.getString("name") ?: error("plugin.yml has no name"),
            version = yaml.getString("version") ?: error("plugin.yml has no version"),
            main = yaml.getString("main") ?: error("plugin.yml has no main"),
            permissions = yaml.getKeys(true)
                .filter { it.startsWith("permissions.") && it.endsWith(".default") }
                .associate { it.removePrefix("permissions.").removeSuffix(".default") to (yaml.getString(it) ?: "op") },
        )
    }
}

/** Event handlers, found by @EventHandler, run by priority; enabling and disabling plug-ins. */
class PluginManager(private val server: Server) {
    private class Handler(
        val plugin: Plugin, val listener: Listener, val method: Method, val type: Class<*>,
        val priority: EventPriority, val ignoreCancelled: Boolean,
    )

    private val handlers = CopyOnWriteArrayList<Handler>()

    /** True for an enabled plug-in of this server and for the other plug-ins the run named. */
    fun isPluginEnabled(name: String): Boolean =
        name in server.enabledPlugins || server.plugins.any { it.name == name && it.isEnabled }

    fun registerEvents(listener: Listener, plugin: Plugin) {
        check(plugin.isEnabled) { "Plugin ${plugin.name} tried to register $listener while not enabled" }
        for (method in (listener.javaClass.methods + listener.javaClass.declaredMethods).distinct()) {
            val annotation = method.getAnnotation(EventHandler::class.java) ?: continue
            val type = method.parameterTypes.singleOrNull()
            if (type == null || !Event::class.java.isAssignableFrom(type)) {
                plugin.logger.severe("${plugin.name} tried to register an invalid EventHandler method signature \"$method\"")
                continue
            }
            method.isAccessible = true
            handlers.add(Handler(plugin, listener, method, type, annotation.priority, annotation.ignoreCancelled))
        }
    }

    /** Runs every handler whose event type this is, LOWEST to MONITOR, in registration order within a priority. */
    fun callEvent(event: Event) {
        for (handler in handlers.filter { it.type.isInstance(event) }.sortedBy { it.priority }) {
            if (handler.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) continue
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                report(handler.plugin, "Could not pass event ${event.eventName} to ${handler.plugin.description.fullName}", e.cause ?: e)
            }
        }
    }

    fun enablePlugin(plugin: Plugin) {
        val java = plugin as? JavaPlugin ?: return
        if (java.isEnabled) return
        java.enabled(true)
        try {
            java.onEnable()
        } catch (e: Throwable) {
            report(plugin, "Error occurred while enabling ${plugin.description.fullName} (Is it up to date?)", e)
            disablePlugin(plugin)
        }
    }

    /** onDisable, then its tasks, handlers and commands go. */
    fun disablePlugin(plugin: Plugin) {
        val java = plugin as? JavaPlugin ?: return
        if (!java.isEnabled) return
        java.enabled(false)
        try {
            java.onDisable()
        } catch (e: Throwable) {
            report(plugin, "Error occurred while disabling ${plugin.description.fullName}", e)
        }
        server.scheduler.cancelTasks(plugin)
        handlers.removeIf { it.plugin === plugin }
        server.commands.values.removeIf { it.first === plugin }
    }

    /** Logs a failure as the server does, and keeps it in Host.errors for tests. */
    internal fun report(plugin: Plugin, message: String, error: Throwable) {
        Host.errors.add(error)
        plugin.logger.log(Level.SEVERE, message, error)
    }
}

package ru.rennefen.moafks

import org.bukkit.Bukkit

/**
 * Registers Mo'Afks' tools with Allay when it runs on this server.
 */
internal object Allay {
    /** Whether Allay is enabled on this server. */
    val available: Boolean
        get() = Bukkit.getPluginManager().isPluginEnabled("Allay")

    /**
     * Registers the tools and hands back what unregisters them;
     * errors while unregistering are ignored.
     */
    fun register(plugin: MoAfksPlugin): AutoCloseable {
        // ExceptionInInitializerError is itself a LinkageError, so it must be caught first or a
        // failed tool build would be reported as an old Allay.
        try {
            // Set before register, since version() reads it.
            AfksTools.plugin = plugin
            AfksTools.register()
        } catch (error: ExceptionInInitializerError) {
            // The cause says why the tools couldn't be built.
            throw IllegalStateException(
                error.cause?.message ?: error.toString(),
                error,
            )
        } catch (error: LinkageError) {
            // Allay is present but older than the API these tools use.
            throw IllegalStateException("this Allay is too old, Mo’Afks needs Allay 6.33 or newer", error)
        }
        // Unregister failures are swallowed so shutdown goes on.
        return AutoCloseable { runCatching { AfksTools.unregister() } }
    }
}

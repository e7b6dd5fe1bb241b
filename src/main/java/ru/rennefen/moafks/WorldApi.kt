package ru.rennefen.moafks

import com.rennefen.worldapi.expansion.v2.Expansion
import org.bukkit.Bukkit

object WorldApi {
  /** `true` when WorldAPI is enabled. */
  val available: Boolean
    get() = Bukkit.getPluginManager().isPluginEnabled("WorldAPI")

  /** Registers the Mo'Afks expansion with WorldAPI; closing the result unregisters it. */
  fun register(plugin: MoAfksPlugin): AutoCloseable {
    val expansion = try {
      if (takesActions()) {
        withActions(plugin)
      } else {
        readsOnly(plugin).also {
          plugin.log.warn(
            "This WorldAPI takes no actions: WorldAPI 4.6.0 or newer lets clients put players into AFK and take them out",
          )
        }
      }
    } catch (e: LinkageError) {
      // Missing WorldAPI classes surface as a LinkageError, not an Exception.
      throw IllegalStateException("this WorldAPI is too old, Mo’Afks needs WorldAPI 4.5.0 or newer", e)
    }

    // Errors while unregistering are swallowed, so closing never throws.
    return AutoCloseable {
      try {
        expansion.unregister()
      } catch (_: Throwable) {
      }
    }
  }

  /** Whether the loaded WorldAPI knows expansion actions. */
  private fun takesActions(): Boolean = Expansion::class.java.declaredMethods.any { it.name == "action" }

  /**
   * The shared object gets the plugin before it registers.
   */
  private fun withActions(plugin: MoAfksPlugin): Expansion = AfksActions.also {
    it.plugin = plugin
    it.register()
  }

  private fun readsOnly(plugin: MoAfksPlugin): Expansion = AfksExpansion.also {
    it.plugin = plugin
    it.register()
  }
}

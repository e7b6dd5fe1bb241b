package ru.rennefen.moafks

import com.djrapitops.plan.extension.Caller
import com.djrapitops.plan.extension.ExtensionService
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/** Plan's [Analytics]: registers [PlanExtension] and asks Plan to update a player who changed. */
internal class PlanAnalytics(plugin: MoAfksPlugin) : Analytics {
    private val extension = PlanExtension(plugin)
    // Empty when the server owner turned the extension off in Plan's config.
    private val caller: Caller? = ExtensionService.getInstance().register(extension).orElse(null)

    override fun changed(player: Player) { caller?.updatePlayerData(player.uniqueId, player.name) }

    override fun close() = ExtensionService.getInstance().unregister(extension)

    companion object {
        val available: Boolean get() = Bukkit.getPluginManager().isPluginEnabled("Plan")
    }
}

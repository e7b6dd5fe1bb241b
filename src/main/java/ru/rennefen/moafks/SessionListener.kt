package ru.rennefen.moafks

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerTeleportEvent

/**
 * Bridges Bukkit lifecycle events into the tracker, and keeps the country
 * resolved from each allowed login address.
 */
class SessionListener(private val plugin: MoAfksPlugin) : Listener {

    /** Countries resolved at login, keyed by account id. */
    private val countries = ConcurrentHashMap<UUID, String>()

    fun country(player: Player): String? = countries[player.uniqueId]

    /**
     * MONITOR with ignoreCancelled sees the final login result. Only allowed logins store a
     * country, so a denied login leaves no entry.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onPreLogin(event: AsyncPlayerPreLoginEvent) {
        if (event.loginResult != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return
        }

        // When the lookup gives null, nothing is stored and country() returns null for that
        // player.
        plugin.geoIp.country(event.address)?.let {
            countries[event.uniqueId] = it
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        plugin.afk.joined(event.player)
        plugin.messenger.counted(event.player)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        plugin.afk.left(event.player)
        // Entries live only until the player quits, so the map does not keep every account ever
        // seen.
        countries.remove(event.player.uniqueId)
    }

    /** A death ends AFK. */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onDeath(event: PlayerDeathEvent) {
        plugin.afk.exit(event.player, quiet = false)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onRespawn(event: PlayerRespawnEvent) {
        plugin.afk.exit(event.player, quiet = false)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onWorldChange(event: PlayerChangedWorldEvent) {
        plugin.afk.exit(event.player, quiet = false)
    }

    /**
     * A teleport within the same world moves the AFK anchor along, so the new
     * position is not taken for the player walking away.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onTeleport(event: PlayerTeleportEvent) {
        // Players without AFK state are ignored.
        val state = plugin.afk.state(event.player.uniqueId) ?: return
        // A teleport to another world leaves the anchor as it is. onWorldChange ends AFK in that
        // case.
        if (event.to.world == event.from.world) {
            state.anchor = event.to
        }
    }
}

// Stand-in for the Paper server API (io.papermc.paper.event.player): just what Mo'Afks and the stand-in console call.
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.player.PlayerEvent

/** A chat line; off the main thread on a real server. */
class AsyncChatEvent(player: Player, private var message: Component) : PlayerEvent(player, true), Cancellable {
    override var isCancelled = false
    fun message(): Component = message
    fun message(message: Component) { this.message = message }
}

class PrePlayerAttackEntityEvent(player: Player, val attacked: Entity) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

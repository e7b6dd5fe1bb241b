// Stand-in for the Paper server API (com.destroystokyo.paper.event.player): just what Mo'Afks calls.
package com.destroystokyo.paper.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.player.PlayerEvent

class PlayerPickupExperienceEvent(player: Player) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

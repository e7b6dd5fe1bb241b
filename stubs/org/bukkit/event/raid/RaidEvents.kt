// Stand-in for the Paper server API (org.bukkit.event.raid): just what Mo'Afks calls.
package org.bukkit.event.raid

import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class RaidTriggerEvent(val world: World, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}

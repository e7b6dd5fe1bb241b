// Stand-in for the Paper server API (org.bukkit.event.world): just what Mo'Afks calls.
package org.bukkit.event.world

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

/** A game event (a step, a block placed…) that sculk sensors may hear; entity is its source. */
class GenericGameEvent(val location: Location, val entity: Entity?, var radius: Int = 16) : Event(), Cancellable {
    override var isCancelled = false
}

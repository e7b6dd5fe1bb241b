// Stand-in for the Paper server API (org.bukkit.event.vehicle): just what Mo'Afks calls.
package org.bukkit.event.vehicle

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class VehicleEnterEvent(val vehicle: Entity, val entered: Entity) : Event(), Cancellable {
    override var isCancelled = false
}

class VehicleEntityCollisionEvent(val vehicle: Entity, val entity: Entity) : Event(), Cancellable {
    override var isCancelled = false
}

// Stand-in for the Paper server API (com.destroystokyo.paper.event.entity): just what Mo'Afks calls.
package com.destroystokyo.paper.event.entity

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.entity.EntityEvent

/** entity: the enderman. */
class EndermanAttackPlayerEvent(entity: Entity, val player: Player) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

/** Phantoms about to spawn for spawningEntity. */
class PhantomPreSpawnEvent(val spawnLocation: Location, val spawningEntity: Entity?) :
    Event(), Cancellable {
    override var isCancelled = false
}

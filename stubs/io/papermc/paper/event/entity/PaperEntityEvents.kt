// Stand-in for the Paper server API (io.papermc.paper.event.entity): just what Mo'Afks calls.
package io.papermc.paper.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.entity.EntityEvent

class EntityKnockbackEvent(entity: Entity) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityPushedByEntityAttackEvent(entity: Entity, val pushedBy: Entity) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

/** entity: the warden. */
class WardenAngerChangeEvent(entity: Entity, val target: Entity, val oldAnger: Int, var newAnger: Int) :
    EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

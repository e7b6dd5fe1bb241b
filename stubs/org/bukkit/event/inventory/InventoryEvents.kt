// Stand-in for the Paper server API (org.bukkit.event.inventory): just what Mo'Afks calls.
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class InventoryOpenEvent(val player: HumanEntity) : Event(), Cancellable {
    override var isCancelled = false
}

class InventoryClickEvent(val whoClicked: HumanEntity, val slot: Int = 0) : Event(), Cancellable {
    override var isCancelled = false
}

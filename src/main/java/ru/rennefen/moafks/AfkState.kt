package ru.rennefen.moafks

import java.util.concurrent.atomic.AtomicLong
import net.kyori.adventure.text.Component
import org.bukkit.Location

// State of one away player.
class AfkState(
    val name: String,
    val reason: String?,
    val manual: Boolean,
    val since: Long,
    anchor: Location
) {
    // Where they stood.
    @Volatile var anchor: Location = anchor
    // Prior collidability, kept for restoring.
    var collidable: Boolean? = null
    // Same, for client-side collision.
    var clientCollision: ClientCollision? = null
    var sleepingIgnored: Boolean? = null
    var listName: Component? = null
    var marked: Component? = null
    val warned: MutableSet<Int> = mutableSetOf()
    // Where this session's stats counting has reached.
    val counted = AtomicLong(since)

    /**
     * Whole seconds, truncated: 2 999 ms after since gives 2.
     */
    fun seconds(now: Long = System.currentTimeMillis()): Long =
        (now - since) / 1000
}

package ru.rennefen.moafks

import org.bukkit.entity.Player

/**
 * Turns collision with other players off for an AFK player, and back on.
 *
 * [restore] is called on return, to undo what [off] did. The implementation is chosen by
 * [Collision].
 */
interface ClientCollision {

    /** Turns collision off for [player]. Returns `false` when it could not. */
    fun off(player: Player): Boolean

    /** Undoes [off] for [player]. */
    fun restore(player: Player)
}

package ru.rennefen.moafks

import org.bukkit.entity.Player

/**
 * Hears when players go AFK or come back.
 */
internal interface Analytics : AutoCloseable {
    /** Called when [player] went AFK or came back. */
    fun changed(player: Player)
}

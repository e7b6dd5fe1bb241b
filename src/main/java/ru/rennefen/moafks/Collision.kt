package ru.rennefen.moafks

/**
 * Chooses how collision is turned off for AFK players.
 */
object Collision {

    /**
     * TAB's collision path when it is available, otherwise the team one.
     */
    fun pick(): ClientCollision = TabCollision.takeIf { it.available } ?: TeamCollision
}

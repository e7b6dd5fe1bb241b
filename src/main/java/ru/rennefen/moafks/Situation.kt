package ru.rennefen.moafks

/**
 * What [Rules.danger] needs to know about a player at the moment they try to go AFK.
 * [inCombat] is whole seconds since their last fight, or null when they never fought.
 */
data class Situation(
    val inCombat: Long?,
    val fallDistance: Float,
    val onGround: Boolean,
    val gliding: Boolean,
    val inVehicle: Boolean,
    val fireTicks: Int,
    val freezeTicks: Int,
    val inWater: Boolean,
    val inLava: Boolean,
    val targeted: Boolean,
)

package ru.rennefen.moafks

import kotlinx.serialization.Serializable

/** One player's AFK totals: seconds AFK, times AFK, and how many of those by /afk and by idling. */
@Serializable
data class AfkRecord(
    val name: String = "",
    val seconds: Long = 0,
    val spells: Long = 0,
    val manual: Long = 0,
    val auto: Long = 0,
)

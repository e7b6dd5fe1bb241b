package ru.rennefen.moafks

import chat.allay.expansion.v2.PlayerRef

import java.time.Instant

/**
 * Who is away, since when, how long now, what kind of AFK it is, and the reason in their own words, when there
 * is one.
 */
data class AfkWhoEntry(
    val player: PlayerRef,
    val since: Instant,
    val seconds: Long,
    val kind: AfkKind,
    val reasonInTheirWords: String?,
)

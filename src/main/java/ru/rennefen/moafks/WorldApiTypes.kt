package ru.rennefen.moafks

import com.rennefen.worldapi.expansion.v2.PlayerRef
import java.time.Instant
import java.util.UUID

/** What putting a player into AFK or taking them out did, and how they are now. */
data class AfkChange(
    val player: PlayerRef,
    val afk: Boolean,
    val changed: Boolean,
    val reason: String?,
    val since: Instant?,
    val seconds: Long?,
)

/** What a leaderboard ranks players by. */
enum class AfkBoard(val title: String, val unit: String) {
    TIME("Time AFK", "seconds"),
    ENTRIES("Times AFK", "times"),
    ;

    fun score(record: AfkRecord): Long = when (this) {
        TIME -> record.seconds
        ENTRIES -> record.spells
    }
}

/** The server's totals. */
data class AfkTotals(
    val afk: Int,
    val known: Int,
    val entries: Long,
    val manual: Long,
    val auto: Long,
    val seconds: Long,
    val minutes: Long,
)

/** One player AFK now. */
data class AfkNow(
    val uuid: UUID,
    val name: String,
    val since: Instant,
    val seconds: Long,
    val kind: AfkKind,
    val reason: String?,
)

/** One player's numbers. */
data class AfkPlayer(
    val uuid: UUID,
    val name: String,
    val afk: Boolean,
    val kind: AfkKind?,
    val reason: String?,
    val entries: Long,
    val manual: Long,
    val auto: Long,
    val seconds: Long,
    val minutes: Long,
    val rank: Int,
)

/** Players ranked by one [AfkBoard]. */
data class AfkLeaderboard(
    val board: AfkBoard,
    val title: String,
    val unit: String,
    val ranked: Int,
    val entries: List<AfkPlace>,
    val updated: Instant,
)

/** One place on a leaderboard. */
data class AfkPlace(val rank: Int, val player: PlayerRef, val value: Long)

/** The read-only expansion, for a WorldAPI that takes no actions. */
object AfksExpansion : AfksResources()

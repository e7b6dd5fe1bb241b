/*
 * Serves Mo’Afks AFK data as four public WorldAPI resources: server totals, who is AFK now, one
 * player's numbers, and leaderboards. Each handler reads the plugin's afk tracker through the
 * lateinit plugin field, so that field must be set before any resource is served. The player,
 * board and limit parameters are declared once and read from each request inside the handlers.
 * Counts and durations come from the tracker's records map, while who is AFK now comes from its
 * visible states.
 */
package ru.rennefen.moafks

import com.rennefen.worldapi.expansion.v2.Expansion
import com.rennefen.worldapi.expansion.v2.Param
import com.rennefen.worldapi.expansion.v2.PlayerRef
import com.rennefen.worldapi.expansion.v2.Resource
import java.time.Instant

abstract class AfksResources : Expansion(
    "moafks",
    "Mo’Afks",
    "Mo’Afks: who is AFK, how often players go AFK, and for how long",
) {
    /**
     * Volatile makes a plugin assigned on one thread visible to the threads that run the handlers;
     * reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    @Volatile
    lateinit var plugin: MoAfksPlugin

    val player: Param<PlayerRef> = player("player", "A player, by UUID or name")
    val board: Param<AfkBoard> = choice(
        "board",
        "What players are ranked by: time (seconds AFK) or entries (times AFK)",
        AfkBoard::class.java,
        AfkBoard.TIME,
    )
    val limit: Param<Int> = integer("limit", "How many players, from 1 to 500", 1, 500, 10)

    val stats: Resource = resource(
        "stats",
        "The server's totals: players AFK now, times players went AFK (by /afk and by idling " +
            "since 2.3.0), and time AFK",
    ) { totals() }.returns(AfkTotals::class.java).publicly()

    val afk: Resource = resource(
        "afk",
        "Players AFK now: since when, for how long, how they went AFK, and why",
    ) { now() }.returnsListOf(AfkNow::class.java).publicly()

    val players: Resource = resource(
        "players/{player}",
        "A player's numbers: AFK now, times AFK (by /afk and by idling since 2.3.0), time AFK, " +
            "and rank by time",
    ) { numbers(it[player]) }.returns(AfkPlayer::class.java).publicly()

    val leaderboards: Resource = resource(
        "leaderboards/{board}",
        "Players ranked by time AFK (seconds) or times AFK, shaped as WorldAPI's own leaderboards",
    ) { top(it[board], it[limit]) }.query(limit).returns(AfkLeaderboard::class.java).publicly()

    /** The server's counters, summed over all records. */
    private fun totals(): AfkTotals {
        val records = plugin.afk.records().values
        val seconds = records.sumOf { it.seconds }
        // afk counts only visible states, while known counts every record; minutes are truncated,
        // so 119 seconds gives 1.
        return AfkTotals(
            afk = plugin.afk.visible().size,
            known = records.size,
            entries = records.sumOf { it.spells },
            manual = records.sumOf { it.manual },
            auto = records.sumOf { it.auto },
            seconds = seconds,
            minutes = seconds / 60,
        )
    }

    /** Who is visibly AFK now, oldest first. */
    private fun now(): List<AfkNow> {
        // One timestamp is taken so every listed player's seconds is measured against the same
        // instant.
        val now = System.currentTimeMillis()
        return plugin.afk.visibleStates()
            .sortedBy { it.second.since }
            .map { (id, state) ->
                AfkNow(
                    uuid = id,
                    name = state.name,
                    since = Instant.ofEpochMilli(state.since),
                    seconds = state.seconds(now),
                    kind = kind(state.manual),
                    reason = state.reason,
                )
            }
    }

    /** One player's numbers; throws if Mo’Afks never saw them. */
    private fun numbers(who: PlayerRef): AfkPlayer {
        val afk = plugin.afk
        val state = afk.visibleState(who.uuid())
        // A player who has no record but is visibly AFK still gets an answer, with their record
        // falling back to an empty AfkRecord.
        if (!afk.known(who.uuid()) && state == null) {
            throw NoSuchElementException("Mo’Afks knows nothing about this player yet")
        }
        val records = afk.records()
        val record = records[who.uuid()] ?: AfkRecord()
        // Competition ranking (1224): ties share a rank and the next distinct record skips.
        val rank = records.values.count { it.seconds > record.seconds } + 1
        return AfkPlayer(
            uuid = who.uuid(),
            name = record.name.ifEmpty { who.name() },
            afk = state != null,
            kind = state?.let { kind(it.manual) },
            reason = state?.reason,
            entries = record.spells,
            manual = record.manual,
            auto = record.auto,
            seconds = record.seconds,
            minutes = record.seconds / 60,
            rank = rank,
        )
    }

    /** One leaderboard as an [AfkLeaderboard]: records that have the metric, ranked, limited. */
    private fun top(board: AfkBoard, limit: Int): AfkLeaderboard {
        // Records scoring zero are dropped, so the board holds only players who have the metric.
        // Ranks here follow list position, unlike numbers(), so tied players get different ranks
        // in the map's iteration order, because sortedByDescending is stable.
        val ranked = plugin.afk.records().entries
            .filter { board.score(it.value) > 0L }
            .sortedByDescending { board.score(it.value) }
        return AfkLeaderboard(
            board = board,
            title = board.title,
            unit = board.unit,
            ranked = ranked.size,
            entries = ranked.take(limit).mapIndexed { index, (id, record) ->
                AfkPlace(
                    rank = index + 1,
                    player = PlayerRef(id, record.name),
                    value = board.score(record),
                )
            },
            updated = Instant.now(),
        )
    }

    /**
     * Maps a state's manual flag to the kind reported by the afk and players resources.
     */
    private fun kind(manual: Boolean) = if (manual) AfkKind.MANUAL else AfkKind.AUTO
}

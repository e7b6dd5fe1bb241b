/*
 * Publishes AFK data to the Plan statistics plugin, which finds these providers by reflection and
 * calls them on the events listed in callExtensionMethodsOn. Player providers read one player's
 * live state and stored totals through plugin.afk, while server providers add up every stored
 * record or list players visible as AFK now. When a player has no data, a provider throws
 * NotReadyException so that Plan skips that value. The "afk" boolean is also a condition: the
 * reason string is asked for only while it is true.
 */
package ru.rennefen.moafks

import com.djrapitops.plan.extension.CallEvents
import com.djrapitops.plan.extension.DataExtension
import com.djrapitops.plan.extension.FormatType
import com.djrapitops.plan.extension.NotReadyException
import com.djrapitops.plan.extension.annotation.BooleanProvider
import com.djrapitops.plan.extension.annotation.Conditional
import com.djrapitops.plan.extension.annotation.NumberProvider
import com.djrapitops.plan.extension.annotation.PluginInfo
import com.djrapitops.plan.extension.annotation.StringProvider
import com.djrapitops.plan.extension.annotation.TableProvider
import com.djrapitops.plan.extension.icon.Color
import com.djrapitops.plan.extension.icon.Family
import com.djrapitops.plan.extension.icon.Icon
import com.djrapitops.plan.extension.table.Table
import com.djrapitops.plan.extension.table.TableColumnFormat

import java.util.UUID

/**
 * Plan integration: Mo’Afks data in the player report and the server’s numbers in the server report.
 */
@PluginInfo(name = "Mo’Afks", iconName = "bed", iconFamily = Family.SOLID, color = Color.TEAL)
@Suppress("unused") // reached through reflection by Plan
class PlanExtension(private val plugin: MoAfksPlugin) : DataExtension {

    /**
     * Join, leave and the periodic ticks refresh player values, and register plus periodic ticks
     * refresh server values.
     */
    override fun callExtensionMethodsOn(): Array<CallEvents> = arrayOf(
        CallEvents.PLAYER_JOIN,
        CallEvents.PLAYER_LEAVE,
        CallEvents.PLAYER_PERIODICAL,
        CallEvents.SERVER_EXTENSION_REGISTER,
        CallEvents.SERVER_PERIODICAL,
    )

    // Player report

    /** Whether this player is in AFK mode right now. The reason is only shown when they are. */
    @BooleanProvider(
        text = "AFK now",
        priority = 100,
        conditionName = "afk",
        iconName = "bed",
        iconFamily = Family.SOLID,
        iconColor = Color.TEAL,
        showInPlayerTable = true,
    )
    /**
     * A null visible state means not AFK, so the condition "afk" depends only on whether a state
     * is present.
     */
    fun afk(player: UUID): Boolean = plugin.afk.visibleState(player) != null

    /**
     * Plan calls this only after afk returned true for the player.
     */
    @Conditional("afk")
    @StringProvider(
        text = "Why",
        priority = 90,
        description = "The reason given with /afk, or how the player went AFK",
        iconName = "comment",
        iconColor = Color.TEAL,
    )
    fun reason(player: UUID): String {
        // The player may have stopped being AFK between the condition check and this call, so a
        // missing state skips the value instead of reporting a stale reason.
        val state = plugin.afk.visibleState(player) ?: throw NotReadyException()
        // An explicit reason wins, and without one the text depends on how the spell began, so a
        // manual /afk with no text still differs from idling.
        return state.reason ?: if (state.manual) "/afk without a reason" else "Idle"
    }

    @NumberProvider(
        text = "Time AFK",
        priority = 80,
        description = "Across all sessions; take it from play time to get time really played",
        format = FormatType.TIME_MILLISECONDS,
        iconName = "clock",
        iconFamily = Family.REGULAR,
        iconColor = Color.TEAL,
        showInPlayerTable = true,
    )
    /**
     * Players with no record are skipped rather than shown as zero, which keeps "no data" apart
     * from "never AFK".
     */
    fun time(player: UUID): Long {
        if (!plugin.afk.known(player)) throw NotReadyException()
        // Stored totals are in seconds but the format wants milliseconds, so 90 seconds becomes
        // 90000 and shows as 1m 30s.
        return plugin.afk.totalSeconds(player) * 1000
    }

    @NumberProvider(
        text = "Times AFK",
        priority = 70,
        description = "How many times the player went AFK",
        iconName = "repeat",
        iconColor = Color.TEAL,
    )
    /**
     * Counts every spell, however it started, so it is not computed from the manual and idle
     * counts below.
     */
    fun spells(player: UUID): Long {
        if (!plugin.afk.known(player)) throw NotReadyException()
        return plugin.afk.spells(player)
    }

    @NumberProvider(
        text = "Times AFK with /afk",
        priority = 65,
        description = "How many times the player went AFK with /afk, counted since Mo’Afks 2.3.0",
        iconName = "keyboard",
        iconFamily = Family.REGULAR,
        iconColor = Color.TEAL,
    )
    /**
     * Same unknown-player rule as time.
     */
    fun manualSpells(player: UUID): Long {
        if (!plugin.afk.known(player)) throw NotReadyException()
        return plugin.afk.manualSpells(player)
    }

    @NumberProvider(
        text = "Times AFK by idling",
        priority = 60,
        description = "How many times the player went AFK by standing idle, counted since Mo’Afks 2.3.0",
        iconName = "hourglass-half",
        iconColor = Color.TEAL,
    )
    /**
     * Same unknown-player rule as time.
     */
    fun autoSpells(player: UUID): Long {
        if (!plugin.afk.known(player)) throw NotReadyException()
        return plugin.afk.autoSpells(player)
    }

    // Server report

    @NumberProvider(
        text = "AFK now",
        priority = 100,
        description = "Players in AFK mode right now",
        iconName = "bed",
        iconColor = Color.TEAL,
    )
    /**
     * Counts only players whose state is visible, so this matches the rows in afkPlayers.
     */
    fun afkNow(): Long = plugin.afk.visible().size.toLong()

    @NumberProvider(
        text = "Time AFK",
        priority = 90,
        description = "Every player's AFK time added up",
        format = FormatType.TIME_MILLISECONDS,
        iconName = "clock",
        iconFamily = Family.REGULAR,
        iconColor = Color.TEAL,
    )
    /**
     * Adds seconds across every stored record, including offline players, and then converts to
     * milliseconds once on the total.
     */
    fun serverTime(): Long = plugin.afk.records().values.sumOf { it.seconds } * 1000

    @NumberProvider(
        text = "Times AFK",
        priority = 80,
        description = "How many times players went AFK",
        iconName = "repeat",
        iconColor = Color.TEAL,
    )
    /**
     * Sum of each record's spell count, which may differ from the manual and idle sums if records
     * carry spells the split does not.
     */
    fun serverSpells(): Long = plugin.afk.records().values.sumOf { it.spells }

    @NumberProvider(
        text = "Times AFK with /afk",
        priority = 70,
        description = "Counted since Mo’Afks 2.3.0",
        iconName = "keyboard",
        iconFamily = Family.REGULAR,
        iconColor = Color.TEAL,
    )
    /**
     * Adds each record's manual count.
     */
    fun serverManualSpells(): Long = plugin.afk.records().values.sumOf { it.manual }

    @NumberProvider(
        text = "Times AFK by idling",
        priority = 60,
        description = "Counted since Mo’Afks 2.3.0",
        iconName = "hourglass-half",
        iconColor = Color.TEAL,
    )
    /**
     * Adds each record's idle count.
     */
    fun serverAutoSpells(): Long = plugin.afk.records().values.sumOf { it.auto }

    /** Who is AFK on this server right now, and for how long. */
    @TableProvider(tableColor = Color.TEAL)
    fun afkPlayers(): Table {
        // Taken once so every row's duration is measured from the same moment.
        val now = System.currentTimeMillis()
        // Rows pass name, duration in milliseconds and reason, in the order of these three
        // columns.
        val table = Table.builder()
            .columnOne("AFK now", Icon.called("user").build())
            .columnOneFormat(TableColumnFormat.PLAYER_NAME)
            .columnTwo("For", Icon.called("clock").of(Family.REGULAR).build())
            .columnTwoFormat(TableColumnFormat.TIME_MILLISECONDS)
            .columnThree("Why", Icon.called("comment").build())
        // Sorting by ascending start time puts the longest-AFK player first.
        plugin.afk.visible().sortedBy { it.since }.forEach { state ->
            val reason = state.reason ?: if (state.manual) "/afk" else "Idle"
            // With since 60000 ms before now, the cell shows one minute.
            table.addRow(state.name, now - state.since, reason)
        }
        // An empty visible set still builds a table with headers and no rows.
        return table.build()
    }
}

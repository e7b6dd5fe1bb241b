package ru.rennefen.moafks

import java.util.concurrent.atomic.AtomicBoolean

import org.bstats.bukkit.Metrics
import org.bstats.charts.AdvancedPie
import org.bstats.charts.SingleLineChart

/**
 * Anonymous usage metrics through bStats.
 *
 * It reports the players' languages, why a language was chosen, and how AFK is used: how often,
 * what kind, and how many minutes. All of it comes from [Usage]'s tallies.
 *
 * [Metrics] is only constructed in [apply], and only when it is enabled.
 */
class Bstats(private val plugin: MoAfksPlugin) {

    private var metrics: Metrics? = null
    private val warned = AtomicBoolean()

    /** Starts or stops bStats to match [enabled]. Every failure is contained to bStats itself. */
    fun apply(enabled: Boolean) {
        if (!enabled) {
            stop()
            return
        }
        // A repeated apply(true) keeps the running instance instead of building a second Metrics.
        if (metrics != null) return

        metrics = guard("start") {
            val bstatsMetrics = Metrics(plugin, BSTATS_ID)
            val usage = plugin.usage
            // Each chart drains its tally when bStats collects it, so a count goes out once; a
            // failing drain reports an empty map or 0 instead of throwing into bStats.
            bstatsMetrics.addCustomChart(AdvancedPie("player_languages") { guard("player_languages") { usage.drainLanguages() } ?: emptyMap() })
            bstatsMetrics.addCustomChart(AdvancedPie("language_source") { guard("language_source") { usage.drainSources() } ?: emptyMap() })
            bstatsMetrics.addCustomChart(SingleLineChart("afk_entries") { guard("afk_entries") { usage.drainEntries() } ?: 0 })
            bstatsMetrics.addCustomChart(AdvancedPie("afk_entry_kind") { guard("afk_entry_kind") { usage.drainKinds() } ?: emptyMap() })
            bstatsMetrics.addCustomChart(SingleLineChart("afk_minutes") {
                guard("afk_minutes") {
                    // settle runs before the drain, so whatever it adds lands in this report
                    // rather than the next.
                    plugin.afk.settle()
                    usage.drainMinutes()
                } ?: 0
            })
            bstatsMetrics
        }
    }

    fun stop() {
        metrics?.let { guard("stop") { it.shutdown() } }
        // Cleared even when shutdown threw, so a later apply(true) starts a fresh Metrics.
        metrics = null
    }

    /**
     * Runs [block] and keeps bStats from taking the plugin down with it: a broken chart or a failed
     * send must lose nothing but our own stats. Only the first failure is logged.
     */
    private inline fun <T> guard(what: String, block: () -> T): T? = try {
        block()
    } catch (error: Throwable) {
        // compareAndSet lets only one caller log, even when several charts fail at once.
        if (warned.compareAndSet(false, true)) {
            plugin.log.warn("bStats failed at $what, its charts may stay empty: $error")
        }
        null
    }

    companion object {
        /** MoAfks' id on bStats. */
        const val BSTATS_ID = 35228
    }
}

/*
 * Checks the bStats side: the chart counts that Usage collects and hands out once each, that the
 * bstats setting starts and stops bStats's sender thread across reloads, and that a failed bStats
 * start is logged once without harming the rest of the plug-in.
 */
package ru.rennefen.moafks

import java.io.File
import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BstatsTest : PluginTest() {
    /**
     * Drains every chart counter once. Each drain empties its counter, so a second call returns
     * empty maps and zeros.
     */
    private fun drains() = plugin.usage.run { listOf(drainLanguages(), drainSources(), drainEntries(), drainKinds(), drainMinutes()) }

    // bStats' own thread; its first send waits minutes, so none goes out before the test stops it.
    private fun senders(): Int {
        Thread.sleep(200)
        return Thread.getAllStackTraces().keys.count { it.name == "bStats-Metrics" }
    }

    @Test
    fun `the charts' counts come from usage and each goes out once`() {
        start()
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        // Moving the session's counted value back by 150 000 makes it count as longer; the minutes
        // drained come out as 2.
        plugin.afk.state(alex.uniqueId)!!.counted.addAndGet(-150_000)
        plugin.afk.settle()
        Host.line("Alex: /afk")
        // The expected charts: language en, source client, one entry, kind manual, and 2 minutes.
        assertEquals(listOf(mapOf("en" to 1), mapOf("client" to 1), 1, mapOf("manual" to 1), 2), drains())
        assertEquals(listOf(emptyMap<String, Int>(), emptyMap<String, Int>(), 0, emptyMap<String, Int>(), 0), drains())
    }

    @Test
    fun `the setting starts and stops bStats`() {
        // Sender threads left over from other tests are the baseline. Later counts are compared
        // against it, not against zero.
        val idle = senders()
        val config = File(start("bstats: false").dataFolder, "config.yml")
        assertEquals(idle, senders())
        config.writeText("bstats: true")
        // Two reloads with bstats on still add only one sender thread, and bStats writes its
        // config under the test folder.
        repeat(2) { Host.line("/moafks reload") }
        assertEquals(idle + 1, senders())
        assertTrue(File(dir, "bStats/config.yml").isFile)
        config.writeText("bstats: false")
        Host.line("/moafks reload")
        assertEquals(idle, senders())
    }

    @Test
    fun `a failure in bStats is logged once and harms nothing else`() {
        // Clearing the property lets bStats's relocation check run, which makes its start fail
        // here. The finally block restores the property for the other tests.
        System.clearProperty("bstats.relocatecheck")
        try {
            start()
            Host.line("/moafks reload")
        } finally {
            System.setProperty("bstats.relocatecheck", "false")
        }
        // Both the start and the reload attempt bStats, yet the warning appears once.
        assertEquals(1, Host.out.count { it.startsWith("[console] [WARNING] bStats failed at start") })
        // The argument is evaluated first, so Alex joins before his /afk line runs.
        Host.line("Alex: /afk".also { Host.join("Alex") })
        saw("[console] Mo'Afks reloaded.", "[Alex] You are now AFK.")
    }
}

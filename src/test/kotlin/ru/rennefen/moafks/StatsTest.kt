/*
 * Checks how AFK totals persist: in stats.yml across a stop and start, and in each player's
 * persistent data across quit and join. It also covers a broken stats file and a failed save. A
 * join reads the player data, and totals only rise. Each test calls start first, and Host drives
 * joins, commands and time.
 */
package ru.rennefen.moafks

import java.io.File
import org.bukkit.NamespacedKey
import org.bukkit.craftbukkit.Host
import org.bukkit.entity.Player
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatsTest : PluginTest() {
    private val file get() = File(dir, "MoAfks/stats.yml")
    private fun Player.data(key: String) = persistentDataContainer.get(NamespacedKey(plugin, key), PersistentDataType.LONG)
    /**
     * Quitting after setting the keys makes the next join read these values.
     */
    private fun Player.seed(seconds: Long, spells: Long) {
        persistentDataContainer.set(NamespacedKey(plugin, "afk_seconds"), PersistentDataType.LONG, seconds)
        persistentDataContainer.set(NamespacedKey(plugin, "afk_spells"), PersistentDataType.LONG, spells)
        Host.quit(name)
    }

    @Test
    fun `totals of ended sessions go to stats yml and player data, and come back at start`() {
        start("auto:\n  seconds: 1")
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        Host.line("Alex: /afk")
        // Waiting past the one-second auto delay starts a second spell, which the quit ends,
        // giving 2 spells.
        Host.run(2.1)
        Host.quit("Alex")
        val record = plugin.stats[alex.uniqueId]!!
        assertEquals(AfkRecord("Alex", record.seconds, 2, 1, 1), record)
        assertEquals(listOf(record.seconds, 2L), listOf(alex.data("afk_seconds"), alex.data("afk_spells")))
        // Stopping writes stats.yml, and the next start reads it back.
        Host.stop()
        assertEquals(mapOf(alex.uniqueId to record), AfkStats.parse(file.readText()))
        start()
        assertEquals(record, plugin.stats[alex.uniqueId])
    }

    @Test
    fun `player data seeds the totals at join and never lowers them`() {
        start()
        Host.join("Alex").seed(100, 5)
        // On the third join the data holds 1 and 1. These are lower than the 100 and 5 already
        // loaded, so the totals keep the higher values.
        Host.join("Alex").seed(1, 1)
        val alex = Host.join("Alex")
        assertEquals(AfkRecord("Alex", 100, 5), plugin.stats[alex.uniqueId])
        Host.line("Alex: /afk")
        Host.line("Alex: /afk")
        // The ended spell writes the in-memory total, 5 + 1 = 6, over the lower stored 1.
        assertEquals(6L, alex.data("afk_spells"))
    }

    @Test
    fun `a broken file keeps the totals in memory, a failed save is tried again`() {
        start()
        val id = Host.idOf("Alex")
        plugin.stats.add(id, "Alex", 10, false)
        // The text is not valid YAML, so load logs an error and keeps the totals already in
        // memory.
        file.writeText("{{")
        plugin.stats.load()
        assertEquals(10L, plugin.stats[id]!!.seconds)
        // A directory now stands at the file's path, so this save fails; once it is deleted, the
        // next save writes all totals.
        File(file.apply { delete() }, "x").mkdirs()
        plugin.stats.save()
        file.deleteRecursively()
        plugin.stats.save()
        assertEquals(plugin.stats.all(), AfkStats.parse(file.readText()))
        val out = Host.out.joinToString("\n")
        assertTrue("[SEVERE] stats.yml has an error" in out && "[WARNING] Can't save stats.yml" in out, out)
    }
}

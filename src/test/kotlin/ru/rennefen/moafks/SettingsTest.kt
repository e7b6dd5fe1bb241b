/*
 * Checks that old list-style settings still drive protection and exit triggers, both at start and
 * after /moafks reload, and that migrate turns the lists into per-switch settings.
 */
package ru.rennefen.moafks

import java.io.File
import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest : PluginTest() {
    @Test
    fun `an old config's lists set the switches at start and on reload`() {
        // The prevents list has no damage entry, so damage protection goes off; chat is the only
        // trigger, so moving leaves Alex AFK.
        start("prevents: [hunger]\ntriggers: [chat]")
        assertFalse(plugin.settings.protection.damage)
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        Host.line("move Alex")
        assertTrue(plugin.afk.isAfk(alex))
        // After the reload, move is a trigger, so the same move ends the AFK state.
        File(dir, "MoAfks/config.yml").writeText("triggers: [move]")
        Host.line("/moafks reload")
        Host.line("move Alex")
        assertFalse(plugin.afk.isAfk(alex))
    }

    @Test
    fun `migrate maps each old entry and keeps what the lists don't cover`() {
        val old = Settings(protection = Settings.Protection(void = false), exitTriggers = Settings.ExitTriggers(drop = false))
        // No entry covers void, so its old false stays.
        val new = old.migrate(listOf("fire", "mob_target"), listOf("move", "combat"))
        assertEquals(Settings.Protection(void = false, collision = false, projectiles = false, hunger = false), new.protection)
        assertEquals(Settings.ExitTriggers(chat = false, command = false, drop = false), new.exitTriggers)
        val off = Settings.Protection(damage = false, collision = false, projectiles = false, hunger = false, mobs = false)
        // An empty prevents list turns off the five switches the list covers; a null triggers list
        // leaves the exit triggers at their defaults.
        assertEquals(Settings(protection = off), Settings().migrate(emptyList(), null))
        assertEquals(Settings.Protection(collision = false, hunger = false, mobs = false), Settings().migrate(listOf("projectile_damage"), null).protection)
    }
}

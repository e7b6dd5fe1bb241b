package ru.rennefen.moafks

import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AfkCommandTest : PluginTest() {
    @Test
    fun `afk with a reason, then back with the time spent`() {
        start()
        val alex = Host.join("Alex")
        Host.join("Bea")
        Host.line("Alex: /afk brb")
        assertTrue(plugin.afk.isAfk(alex))
        saw("[Alex] You are now AFK: brb", "[Bea] Alex is now AFK: brb", "[console] Alex is now AFK: brb")
        Host.line("Alex: /afk")
        assertFalse(plugin.afk.isAfk(alex))
        saw("[Alex] You are back after 0s.", "[Bea] Alex is back after 0s.", "[console] Alex is back after 0s.")
    }
}

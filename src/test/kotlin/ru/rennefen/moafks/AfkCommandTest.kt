/*
 * Drives /afk from players and from the console, and checks the state, the sounds and the printed
 * lines. It covers how the reason is trimmed and cut to reason_length, what happens when /afk is
 * turned off, refusals for the console and for players without moafks.afk, and each Danger with
 * its message and the declined sound.
 */
package ru.rennefen.moafks

import org.bukkit.craftbukkit.Host
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AfkCommandTest : PluginTest() {
    /**
     * The key of each sound played to the player, in order, such as "block.note_block.bell".
     */
    private fun Player.heard() = sounds.map { it.name().value() }

    @Test
    fun `afk with a reason, then back with the time spent`() {
        start("manual:\n  reason_length: 5")
        val alex = Host.join("Alex")
        Host.join("Bea")
        // The reason is trimmed to "brb soon" and then cut to reason_length 5, giving "brb s" in
        // all three messages.
        Host.line("Alex: /afk   brb soon ")
        assertTrue(plugin.afk.isAfk(alex))
        assertEquals(listOf("block.note_block.bell"), alex.heard())
        saw("[Alex] You are now AFK: brb s", "[Bea] Alex is now AFK: brb s", "[console] Alex is now AFK: brb s")
        // /afk while AFK brings Alex back. No time passes in between, so the duration shows as 0s.
        Host.line("Alex: /afk")
        assertFalse(plugin.afk.isAfk(alex))
        saw("[Alex] You are back after 0s.", "[Bea] Alex is back after 0s.", "[console] Alex is back after 0s.")
        // A reason made only of spaces counts as none, so the plain messages are shown.
        Host.line("Alex: /afk   ")
        saw("[Alex] You are now AFK.", "[Bea] Alex is now AFK.", "[console] Alex is now AFK.")
    }

    @Test
    fun `afk switched off still lets them leave`() {
        // Manual AFK is off, but zero idle seconds lets Alex go AFK by idling. /afk must still end
        // that session.
        start("manual:\n  enabled: false\nauto:\n  seconds: 0")
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        saw("[Alex] /afk is turned off on this server.")
        Host.tick(20)
        Host.line("Alex: /afk")
        assertFalse(plugin.afk.isAfk(alex))
        saw("[Alex] You are back after 0s.")
    }

    @Test
    fun `the console and players without the permission are refused`() {
        start()
        val alex = Host.join("Alex")
        // Denies the permission to Alex; the console's /afk just before it is refused for not
        // being a player.
        alex.grants["moafks.afk"] = false
        Host.line("/afk")
        Host.line("Alex: /afk")
        assertFalse(plugin.afk.isAfk(alex))
        saw("[console] Only players can do that.", "[Alex] You don't have permission.")
    }

    @Test
    fun `each danger refuses afk with its message and the declined sound`() {
        start()
        // One set-up for each danger. Taking fall damage counts as a fight, gliding as falling,
        // freezing as burning, lava as liquid, and a mob targeting the player as being targeted.
        val dangers = mapOf<String, (Player) -> Unit>(
            "in a fight" to { Host.fire(EntityDamageEvent(it, EntityDamageEvent.DamageCause.FALL)) },
            "while falling or gliding" to { it.isGliding = true },
            "while on fire or freezing" to { it.freezeTicks = 5 },
            "in water or lava" to { it.isInLava = true },
            "while a mob is after you" to { p -> Host.world.spawn(Mob(p.location).apply { target = p }) },
        )
        // A fresh player for each case keeps one danger from carrying into the next. Clearing the
        // entities removes the mob that the last case spawns.
        dangers.entries.forEachIndexed { i, (why, set) ->
            val p = Host.join("P$i")
            set(p)
            Host.line("P$i: /afk")
            assertFalse(plugin.afk.isAfk(p))
            // Only the declined sound is heard; the entering bell never plays, because AFK was
            // refused.
            assertEquals(listOf("entity.villager.no"), p.heard())
            saw("[P$i] You can't go AFK $why.")
            Host.world.entities.clear()
        }
    }
}

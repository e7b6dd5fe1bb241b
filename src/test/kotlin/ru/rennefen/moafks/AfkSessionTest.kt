/*
 * Follows a whole AFK session: warnings and the kick at the time limit, the move to a safe spot on
 * return, the events that end AFK, a teleport moving the anchor, a quiet quit, and how vanished
 * players are handled. Sessions are read through plugin.afk.state and visibleState, and messages
 * through the host's printed lines.
 */
package ru.rennefen.moafks

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.Host
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.metadata.FixedMetadataValue
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AfkSessionTest : PluginTest() {
    @Test
    fun `warned once with a sound, then kicked past the limit`() {
        // With a one-second limit, Rules.warning finds stages 5 and 1 both reached on the first
        // check, so only the smaller one shows ("kicked in 1s"). It is counted exactly once over
        // the 40 ticks.
        start("limits:\n  enabled: true\n  seconds: 1\n  warning:\n    seconds: [5, 1]")
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        Host.tick(40)
        assertEquals(1, Host.out.count { it == "[Alex action bar] Still AFK? You'll be kicked in 1s." })
        // The warning plays the pling sound.
        assertEquals("block.note_block.pling", alex.sounds.last().name().value())
        // Real time has to pass the limit before the next ticks kick Alex.
        Thread.sleep(1000)
        Host.tick(20)
        assertFalse(alex.isOnline)
        saw("[Alex kicked] You were AFK for too long.")
    }

    @Test
    fun `back from a spot that hurts, moved to a safe one with falls and freezing cleared`() {
        start()
        val alex = Host.join("Alex")
        // Magma is placed at 0,63,0 and stone next to it. The expected spot is the top centre of
        // the stone: 1.5, 64.0, 0.5.
        Host.world.getBlockAt(0, 63, 0).type = Material.MAGMA_BLOCK
        Host.world.getBlockAt(1, 63, 0).type = Material.STONE
        Host.line("Alex: /afk")
        alex.fallDistance = 4f
        alex.freezeTicks = 9
        Host.line("Alex: /afk")
        assertEquals(Location(Host.world, 1.5, 64.0, 0.5), alex.location)
        assertEquals(0f, alex.fallDistance)
        assertEquals(0, alex.freezeTicks)
        saw("[Alex] You were moved off a spot that would hurt you.", "[Alex] You are back after 0s.")
    }

    @Test
    fun `death, respawn and another world end afk, a teleport moves the spot, leaving ends it quietly`() {
        start()
        val alex = Host.join("Alex")
        Host.join("Bea")
        // Death, respawn, and a teleport into another world each end AFK with the usual back
        // messages to Alex and to Bea.
        val ends = listOf(
            { Host.fire(PlayerDeathEvent(alex)) },
            { Host.fire(PlayerRespawnEvent(alex, alex.location)) },
            { alex.teleport(Location(Host.createWorld("nether"), 0.0, 64.0, 0.0)) },
        )
        for (end in ends) {
            Host.line("Alex: /afk")
            end()
            assertFalse(plugin.afk.isAfk(alex))
            saw("[Alex] You are back after 0s.", "[Bea] Alex is back after 0s.")
        }
        Host.line("Alex: /afk")
        // A teleport within the same world keeps Alex AFK and makes the new location the session's
        // anchor.
        val there = Location(alex.world, 9.0, 70.0, 9.0)
        alex.teleport(there)
        assertEquals(there, plugin.afk.state(alex.uniqueId)!!.anchor)
        // Clearing the output first means the leave line must be the only one, so quitting
        // announces no return.
        Host.out.clear()
        Host.quit("Alex")
        assertNull(plugin.afk.state(alex.uniqueId))
        assertEquals(listOf("[console] Alex left the game"), Host.out)
    }

    @Test
    fun `vanished players are not announced or shown, and get their effects again when it changes`() {
        start()
        val alex = Host.join("Alex")
        Host.join("Bea")
        // The "vanished" metadata makes Alex count as vanished: Bea hears nothing, and
        // visibleState hides his session.
        alex.setMetadata("vanished", FixedMetadataValue(plugin, true))
        Host.line("Alex: /afk")
        assertFalse(Host.out.any { it.startsWith("[Bea]") })
        assertNull(plugin.afk.visibleState(alex.uniqueId))
        // While he is vanished, the ticks leave his list name unprefixed. Once the flag is turned
        // off, the next ticks give him the [AFK] prefix, and visible() lists him again.
        Host.tick(20)
        assertEquals("Alex", Host.plain(alex.playerListName()))
        alex.setMetadata("vanished", FixedMetadataValue(plugin, false))
        Host.tick(20)
        assertEquals("[AFK] Alex", Host.plain(alex.playerListName()))
        assertTrue(plugin.afk.visible().isNotEmpty())
    }
}

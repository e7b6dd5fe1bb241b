/*
 * Checks what going AFK does to a player and how returning, reloading and disabling undo it. It
 * covers collision, whether they are ignored for sleeping, the list-name prefix, mob targets, the
 * collision team or TAB's rule, the particle ring, and sounds. Results are read from the main
 * scoreboard, the TAB API, the player objects and the printed warnings, often as a single list
 * compared in one assertion.
 */
package ru.rennefen.moafks

import java.io.File
import me.neznamy.tab.api.TabAPI
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.craftbukkit.Host
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.metadata.FixedMetadataValue
import org.bukkit.scoreboard.Team
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EffectsTest : PluginTest() {
    private val board get() = Bukkit.getScoreboardManager().mainScoreboard
    private val tab get() = TabAPI.getInstance().nameTagManager!!
    private fun tabbed(p: Player) = TabAPI.getInstance().getPlayer(p.uniqueId)!!
    private fun rule(p: Player) = tab.getCollisionRule(tabbed(p))
    private fun name(p: Player) = Host.plain(p.playerListName())
    /**
     * Counts printed warning lines that mention the given phrase.
     */
    private fun warnings(about: String) = Host.out.count { "WARN" in it && about in it }
    /**
     * Writes the new config where the plug-in reads it, then reloads from the console.
     */
    private fun reload(config: String) = File(dir, "MoAfks/config.yml").writeText(config).also { Host.line("/moafks reload") }

    @Test
    fun `going AFK sets each effect, and coming back undoes it`() {
        // Targeted is switched off, so the mob chasing Alex does not make his /afk refuse.
        start("anti_abuse: {targeted: false}")
        val alex = Host.join("Alex")
        val bea = Host.join("Bea")
        // Bea is already on team "red", so only Alex joins the collision team. After the return,
        // Bea must still be on "red".
        board.registerNewTeam("red").addEntry("Bea")
        val mob = Host.world.spawn(Mob(alex.location)).apply { target = alex }
        Host.line("Alex: /afk")
        Host.line("Bea: /afk")
        assertEquals(listOf(false, false, true, true, "[AFK] Alex", "[AFK] Bea", null),
            listOf(alex.isCollidable, bea.isCollidable, alex.isSleepingIgnored, bea.isSleepingIgnored, name(alex), name(bea), mob.target))
        val team = board.getTeam(TeamCollision.NAME)!!
        assertEquals(listOf(setOf("Alex"), Team.OptionStatus.NEVER), listOf(team.entries, team.getOption(Team.Option.COLLISION_RULE)))
        // A list name Bea sets while AFK is kept on return rather than replaced by her old name.
        bea.playerListName(Component.text("Captain Bea"))
        Host.line("Alex: /afk")
        Host.line("Bea: /afk")
        assertEquals(listOf(true, true, false, false, "Alex", "Captain Bea", null, "red"),
            listOf(alex.isCollidable, bea.isCollidable, alex.isSleepingIgnored, bea.isSleepingIgnored, name(alex), name(bea),
                board.getTeam(TeamCollision.NAME), board.getEntryTeam("Bea")?.name))
    }

    @Test
    fun `while TAB runs, collision goes through its rule where none is set`() {
        // With TAB running, no scoreboard team is made. Alex, who had no collision rule, gets
        // false while AFK and null again afterwards. Bea's own rule, true, is left alone.
        start("", "TAB")
        val alex = Host.join("Alex")
        val bea = Host.join("Bea")
        tab.setCollisionRule(tabbed(bea), true)
        Host.line("Alex: /afk")
        Host.line("Bea: /afk")
        assertEquals(listOf(false, true, null), listOf(rule(alex), rule(bea), board.getTeam(TeamCollision.NAME)))
        Host.line("Alex: /afk")
        Host.line("Bea: /afk")
        assertEquals(listOf(null, true), listOf(rule(alex), rule(bea)))
        tab.setCollisionRule(tabbed(bea), null)
    }

    @Test
    fun `the particle ring shows to all, or only to a vanished player`() {
        // The tick lets the plug-in see Bea's vanish. After the 10-tick particle period, Alex's
        // ring of 16 goes to the world and Bea's only to her, and her list name stays unprefixed.
        start()
        Host.join("Alex")
        val bea = Host.join("Bea")
        bea.setMetadata("vanished", FixedMetadataValue(plugin, true))
        Host.tick(20)
        Host.line("Alex: /afk")
        Host.line("Bea: /afk")
        Host.tick(10)
        assertEquals(listOf(16, 16, "Bea"), listOf(Host.world.particles.size, bea.particles.size, name(bea)))
    }

    @Test
    fun `an unknown or data-needing particle warns once and shows no ring`() {
        // An unknown id and a type that needs data each warn once, though the particle period runs
        // after each one, and neither shows a ring.
        start("effects: {particles: {type: nope}}")
        Host.join("Alex")
        Host.line("Alex: /afk")
        Host.tick(10)
        reload("effects: {particles: {type: dust}}")
        Host.tick(10)
        assertEquals(listOf(1, 1, 0), listOf(warnings("unknown id"), warnings("dust needs"), Host.world.particles.size))
    }

    @Test
    fun `sounds for entering, declining, the limit warning and exit, and a bad id mute`() {
        // The warning stage equals the limit, so it is reached at once and the pling plays on the
        // first ticks.
        start("limits: {enabled: true, seconds: 60, warning: {seconds: [60]}}")
        val alex = Host.join("Alex")
        // Burning makes the first /afk decline.
        alex.fireTicks = 5
        Host.line("Alex: /afk")
        alex.fireTicks = 0
        Host.line("Alex: /afk")
        Host.tick(20)
        Host.line("Alex: /afk")
        // A bad exit sound key warns once. Afterwards entering still rings the bell, but the exit
        // is silent, so the sound list ends with a bell.
        reload("sounds: {exit: {key: \"Not a key!\"}}")
        Host.line("Alex: /afk")
        Host.line("Alex: /afk")
        assertEquals(listOf("entity.villager.no", "block.note_block.bell", "block.note_block.pling", "entity.experience_orb.pickup",
            "block.note_block.bell"), alex.sounds.map { it.name().value() })
        assertEquals(1, warnings("sounds.exit.key"))
    }

    @Test
    fun `reload applies changed effects to players already AFK`() {
        start()
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        // Alex stays AFK through the reload, yet he loses every effect that was switched off.
        reload("sleep_ignored: false\nprotection: {collision: false}\neffects: {nickname: {enabled: false}}")
        assertEquals(listOf(true, false, "Alex", null),
            listOf(alex.isCollidable, alex.isSleepingIgnored, name(alex), board.getTeam(TeamCollision.NAME)))
    }

    @Test
    fun `disabling the plug-in ends every session and restores every player`() {
        start()
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        // Stopping the host disables the plug-in, which must restore Alex and remove the collision
        // team.
        Host.stop()
        assertEquals(listOf(true, false, "Alex", null),
            listOf(alex.isCollidable, alex.isSleepingIgnored, name(alex), board.getTeam(TeamCollision.NAME)))
    }
}

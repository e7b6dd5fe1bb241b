/*
 * Checks through the test host which activities end a player's AFK and which don't, that triggers
 * switched off in the config neither end AFK nor reset idle time, and that idle players go AFK by
 * themselves. Each test starts the plug-in with a config snippet, joins players, fires events or
 * typed lines at them, then reads plugin.afk.isAfk and the printed lines. A line such as "Alex:
 * /afk" is Alex typing; a line with no name before it comes from the console.
 */
package ru.rennefen.moafks

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent
import org.bukkit.Input
import org.bukkit.craftbukkit.Host
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.event.block.*
import org.bukkit.event.inventory.*
import org.bukkit.event.player.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ActivityTest : PluginTest() {
    /**
     * The two locations differ only in yaw, so only the look trigger can count: a turn to 31 ends
     * AFK in the first test, and a turn to 20 does not in the second.
     */
    private fun turn(p: Player, yaw: Float) = Host.fire(PlayerMoveEvent(p, p.location, p.location.apply { this.yaw = yaw }))

    /** One sign of each trigger, named after its switch. */
    private val signs = listOf<Pair<String, (Player) -> Unit>>(
        "move" to { Host.line("move ${it.name}") },
        "look" to { turn(it, 31f) },
        "jump" to { Host.fire(PlayerInputEvent(it, Input(isJump = true))) },
        "sneak" to { Host.fire(PlayerInputEvent(it, Input(isSneak = true))) },
        "sprint" to { Host.fire(PlayerInputEvent(it, Input(isSprint = true))) },
        "chat" to { Host.line("${it.name}: hi"); Host.tick() },
        "command" to { Host.line("${it.name}: /help") },
        "attack" to { Host.fire(PrePlayerAttackEntityEvent(it, Mob(it.location))) },
        "interact" to { Host.fire(PlayerInteractEvent(it, Action.RIGHT_CLICK_AIR)) },
        "interact" to { Host.fire(PlayerInteractEntityEvent(it, Mob(it.location))) },
        "blocks" to { Host.fire(BlockBreakEvent(it.location.block, it)) },
        "blocks" to { Host.fire(BlockPlaceEvent(it.location.block, it)) },
        "inventory" to { Host.fire(InventoryOpenEvent(it)) },
        "inventory" to { Host.fire(InventoryClickEvent(it)) },
        "drop" to { Host.fire(PlayerDropItemEvent(it)) },
        "swap_hands" to { Host.fire(PlayerSwapHandItemsEvent(it)) },
        "held_slot" to { Host.fire(PlayerItemHeldEvent(it, 0, 1)) },
    )

    @Test
    fun `each trigger brings an afk player back`() {
        // Alex goes AFK again before every sign, so each sign is checked alone; the switch name
        // passed to assertFalse tells which sign failed.
        start()
        val alex = Host.join("Alex")
        signs.forEach { (name, sign) ->
            Host.line("Alex: /afk")
            sign(alex)
            assertFalse(plugin.afk.isAfk(alex), name)
        }
    }

    @Test
    fun `pressure plates, small turns and own commands don't count`() {
        start()
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        // Stepping on a pressure plate fires a PHYSICAL interact, which must not count as
        // interacting.
        Host.fire(PlayerInteractEvent(alex, Action.PHYSICAL))
        // The mixed case and the moafks: prefix still match Rules.isOwnCommand, so this command is
        // not counted as a command trigger.
        Host.fire(PlayerCommandPreprocessEvent(alex, "/MoAfks:moafks list"))
        turn(alex, 20f)
        assertTrue(plugin.afk.isAfk(alex))
    }

    @Test
    fun `switched-off triggers neither bring back nor reset the idle time`() {
        // Builds one false switch for each distinct sign name, giving "exit_triggers:\n  move:
        // false\n  look: false" and so on.
        start("auto:\n  seconds: 1\nexit_triggers:" + signs.map { it.first }.distinct().joinToString("") { "\n  $it: false" })
        val alex = Host.join("Alex")
        // Alex is already idle past the one-second limit before the signs fire. If any sign reset
        // the idle time, the ticks after it would find him idle for less than a second, and he
        // would not go AFK.
        Thread.sleep(1100)
        signs.forEach { it.second(alex) }
        Host.tick(20)
        assertTrue(plugin.afk.isAfk(alex))
        // A second round shows that the same signs also don't bring him back once he is AFK.
        signs.forEach { it.second(alex) }
        assertTrue(plugin.afk.isAfk(alex))
    }

    @Test
    fun `idle players go afk by themselves, but not while dead`() {
        // With zero idle seconds, the first ticks make every idle player AFK. Bea is skipped
        // because she is dead, yet she still hears the broadcast about Alex.
        start("auto:\n  seconds: 0")
        val alex = Host.join("Alex")
        val bea = Host.join("Bea").apply { isDead = true }
        Host.tick(20)
        assertTrue(plugin.afk.isAfk(alex))
        assertFalse(plugin.afk.isAfk(bea))
        saw("[Alex] You stood idle, so you are now AFK.", "[Bea] Alex is now AFK.", "[console] Alex is now AFK.")
    }

    @Test
    fun `no idle afk when auto is off`() {
        // enabled: false wins even though seconds is 0.
        start("auto:\n  enabled: false\n  seconds: 0")
        val alex = Host.join("Alex")
        Host.tick(20)
        assertFalse(plugin.afk.isAfk(alex))
    }
}

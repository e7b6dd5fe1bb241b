/*
 * Turns player events into activity signals on the plugin's current Afk object. Most handlers call
 * active with a Trigger naming the kind of action, orientation changes go to looked with the new
 * yaw and pitch, and damage goes to fought. Every handler runs at MONITOR priority, so it sees
 * each event after other listeners have handled it. The afk getter reads plugin.afk on each
 * access, so a replaced Afk instance is used without re-registering.
 */
package ru.rennefen.moafks

import io.papermc.paper.event.player.AsyncChatEvent
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerInputEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerItemHeldEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerSwapHandItemsEvent

/**
 * Holds no state of its own besides the plugin reference.
 */
class ActivityListener(private val plugin: MoAfksPlugin) : Listener {
    private val afk: Afk get() = plugin.afk

    @EventHandler(priority = EventPriority.MONITOR)
    fun onInput(event: PlayerInputEvent) {
        val input = event.input
        // Rules.inputTriggers decides which triggers the seven key flags produce; each returned
        // trigger gets its own active call, and an empty result reports nothing.
        Rules.inputTriggers(
            input.isForward, input.isBackward, input.isLeft, input.isRight,
            input.isJump, input.isSneak, input.isSprint,
        ).forEach { afk.active(event.player, it) }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onMove(event: PlayerMoveEvent) {
        // Only view rotation is reported here; a move that changes position alone calls nothing,
        // so movement keys reach Afk through onInput instead.
        if (event.hasChangedOrientation()) afk.looked(event.player, event.to.yaw, event.to.pitch)
    }

    // Chat arrives off the main thread, so the AFK update is handed back to the scheduler.
    @EventHandler(priority = EventPriority.MONITOR)
    fun onChat(event: AsyncChatEvent) {
        val player = event.player
        // The online check runs inside the task because the player may leave between sending the
        // chat and the task running.
        plugin.server.scheduler.runTask(plugin, Runnable { if (player.isOnline) afk.active(player, Trigger.CHAT) })
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        // Messages accepted by Rules.isOwnCommand are not counted; every other command line,
        // arguments included, counts as COMMAND activity.
        if (!Rules.isOwnCommand(event.message)) afk.active(event.player, Trigger.COMMAND)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onAttack(event: PrePlayerAttackEntityEvent) = afk.active(event.player, Trigger.ATTACK)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onInteract(event: PlayerInteractEvent) {
        // PHYSICAL actions, such as stepping on a pressure plate, are skipped because they happen
        // without the player clicking anything.
        if (event.action != Action.PHYSICAL) afk.active(event.player, Trigger.INTERACT)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onInteractEntity(event: PlayerInteractEntityEvent) = afk.active(event.player, Trigger.INTERACT)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onBreak(event: BlockBreakEvent) = afk.active(event.player, Trigger.BLOCKS)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlace(event: BlockPlaceEvent) = afk.active(event.player, Trigger.BLOCKS)

    /**
     * The as? Player cast skips any HumanEntity that is not a Player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onOpen(event: InventoryOpenEvent) {
        (event.player as? Player)?.let { afk.active(it, Trigger.INVENTORY) }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onClick(event: InventoryClickEvent) {
        (event.whoClicked as? Player)?.let { afk.active(it, Trigger.INVENTORY) }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onDrop(event: PlayerDropItemEvent) = afk.active(event.player, Trigger.DROP)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onSwap(event: PlayerSwapHandItemsEvent) = afk.active(event.player, Trigger.SWAP_HANDS)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onHeld(event: PlayerItemHeldEvent) = afk.active(event.player, Trigger.HELD_SLOT)

    // Both the damaged player and the attacking player (directly or via a projectile) count as fighting.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        // The victim counts as fighting for any damage cause, not only attacks, and
        // ignoreCancelled keeps cancelled damage from counting.
        if (event.entity is Player) afk.fought(event.entity as Player)
        // An attacker is credited only when the damage came from an entity and the damaged entity
        // is living.
        if (event !is EntityDamageByEntityEvent || event.entity !is LivingEntity) return
        // A projectile counts only when its shooter is a player, so an arrow from a mob or a
        // dispenser yields null and the method returns.
        val attacker = when (val damager = event.damager) {
            is Player -> damager
            is Projectile -> damager.shooter as? Player
            else -> null
        } ?: return
        // For example, a player's arrow hitting a zombie calls fought only for the shooter, while
        // one player hitting another calls it for both.
        afk.fought(attacker)
    }
}

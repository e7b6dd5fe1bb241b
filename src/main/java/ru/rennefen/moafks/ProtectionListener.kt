/*
 * Cancels events that would affect a player who is currently AFK, with each group switched on or
 * off by its own flag in the protection or gains settings. Every handler first narrows the event
 * to an AFK player through afk(), because these events also fire for mobs and other entities.
 * Damage is the one case with three outcomes: Rules.damage picks allow, cancel or rescue, and
 * rescue also hands the player to plugin.afk. Other handlers cancel only the harmful direction of
 * a change, such as air or food going down or warden anger going up, so recovery still happens.
 * All handlers run at HIGHEST priority and skip events another plugin has already cancelled.
 */
package ru.rennefen.moafks

import com.destroystokyo.paper.event.entity.EndermanAttackPlayerEvent
import com.destroystokyo.paper.event.entity.PhantomPreSpawnEvent
import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent

import io.papermc.paper.event.entity.EntityKnockbackEvent
import io.papermc.paper.event.entity.EntityPushedByEntityAttackEvent
import io.papermc.paper.event.entity.WardenAngerChangeEvent

import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityAirChangeEvent
import org.bukkit.event.entity.EntityCombustEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityExhaustionEvent
import org.bukkit.event.entity.EntityPotionEffectEvent
import org.bukkit.event.entity.EntityRegainHealthEvent
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.FoodLevelChangeEvent
import org.bukkit.event.entity.PigZombieAngerEvent
import org.bukkit.event.entity.ProjectileHitEvent
import org.bukkit.event.player.PlayerAttemptPickupItemEvent
import org.bukkit.event.player.PlayerFishEvent
import org.bukkit.event.player.PlayerPickupArrowEvent
import org.bukkit.event.raid.RaidTriggerEvent
import org.bukkit.event.vehicle.VehicleEnterEvent
import org.bukkit.event.vehicle.VehicleEntityCollisionEvent
import org.bukkit.event.world.GenericGameEvent
import org.bukkit.potion.PotionEffectType

/**
 * The whole job: while someone is AFK, deny things happening *to* them. None of these events only
 * happen to players, so everything is narrowed to "this entity is an AFK player".
 */
class ProtectionListener(private val plugin: MoAfksPlugin) : Listener {

    /**
     * A getter rather than a stored value, so each event reads the current plugin.settings and
     * replaced settings take effect without re-registering the listener.
     */
    private val protection get() = plugin.settings.protection

    /** True when this entity is a player who is AFK right now. */
    private fun afk(entity: Entity?): Boolean = entity is Player && plugin.afk.isAfk(entity)

    // Damage

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        // Non-players are ignored outright; nothing here protects mobs.
        val player = event.entity as? Player ?: return
        if (!plugin.afk.isAfk(player)) return

        // Rules.damage is given the whole protection block rather than one flag, so whether damage
        // is switched off is decided there, not here.
        when (Rules.damage(event.cause, protection)) {
            // Allowed damage passes through untouched.
            DamageVerdict.ALLOW -> Unit

            // Plain cancel: the player takes no damage and stays AFK.
            DamageVerdict.CANCEL -> event.isCancelled = true

            // Rescue also cancels the hit, then calls plugin.afk.rescue for this player.
            DamageVerdict.RESCUE -> {
                event.isCancelled = true
                plugin.afk.rescue(player)
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onCombust(event: EntityCombustEvent) {
        // Stops being set on fire, which guards against burn damage before it starts.
        if (protection.damage && afk(event.entity)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onAir(event: EntityAirChangeEvent) {
        // Air is checked against the player's own current value, so a non-player is dropped first.
        val player = event.entity as? Player ?: return
        // Only losing air is stopped; rising air goes through.
        if (protection.damage && plugin.afk.isAfk(player) && event.amount < player.remainingAir) {
            event.isCancelled = true
        }
    }

    // Knockback and pushing

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onKnockback(event: EntityKnockbackEvent) {
        // Knockback from any source is cancelled, not just attacks.
        if (protection.knockback && afk(event.entity)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPushed(event: EntityPushedByEntityAttackEvent) {
        // Covers being shoved by another entity's attack, which is a separate event from
        // knockback.
        if (protection.knockback && afk(event.entity)) event.isCancelled = true
    }

    // Projectiles

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onProjectileHit(event: ProjectileHitEvent) {
        // hitEntity is null when a projectile hits a block, and afk() is then false.
        if (protection.projectiles && afk(event.hitEntity)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onFish(event: PlayerFishEvent) {
        // Only hooking an entity is blocked; other rod states such as casting or reeling in
        // nothing go through.
        if (protection.projectiles && event.state == PlayerFishEvent.State.CAUGHT_ENTITY && afk(event.caught)) {
            event.isCancelled = true
        }
    }

    // Potions and food

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onEffect(event: EntityPotionEffectEvent) {
        // Both the effects flag and an AFK target are required before any effect is checked.
        if (!protection.effects || !afk(event.entity)) return
        // A removal has no new effect, so it counts as not harmful; Rules.blocksEffect makes the
        // final choice from action, cause and this flag.
        val harmful = event.newEffect?.type?.effectCategory == PotionEffectType.Category.HARMFUL
        if (Rules.blocksEffect(event.action, event.cause, harmful)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onFood(event: FoodLevelChangeEvent) {
        // Only a drop in food is cancelled, so eating still raises the level.
        if (protection.hunger && afk(event.entity) && event.foodLevel < event.entity.foodLevel) {
            event.isCancelled = true
        }
    }

    /**
     * Blocking exhaustion keeps saturation and food from draining in the first place.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onExhaustion(event: EntityExhaustionEvent) {
        if (protection.hunger && afk(event.entity)) event.isCancelled = true
    }

    /**
     * With hunger protection on, food does not drain while AFK, so the natural regeneration that
     * costs food is also denied.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onRegain(event: EntityRegainHealthEvent) {
        if (protection.hunger && afk(event.entity) &&
            event.regainReason == EntityRegainHealthEvent.RegainReason.SATIATED
        ) {
            event.isCancelled = true
        }
    }

    // Aggro: nothing should notice you standing still

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onTarget(event: EntityTargetEvent) {
        // Any targeting of an AFK player is cancelled, whatever the reason given.
        if (protection.mobs && afk(event.target)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onWardenAnger(event: WardenAngerChangeEvent) {
        // Only rising anger is cancelled, so a warden can still calm down.
        if (protection.mobs && afk(event.target) && event.newAnger > event.oldAnger) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onEnderman(event: EndermanAttackPlayerEvent) {
        // Endermen normally turn on a player who looks at them.
        if (protection.mobs && afk(event.player)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onZombifiedPiglin(event: PigZombieAngerEvent) {
        // Cancels the anger at the AFK target only; piglin anger at other players is unaffected.
        if (protection.mobs && afk(event.target)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPhantom(event: PhantomPreSpawnEvent) {
        // spawningEntity is the entity phantoms would spawn around, so no phantoms appear for an
        // AFK player.
        if (protection.mobs && afk(event.spawningEntity)) event.isCancelled = true
    }

    // Vehicles

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onVehicleEnter(event: VehicleEnterEvent) {
        // Keeps AFK players from being put into boats or minecarts.
        if (protection.vehicles && afk(event.entered)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onVehicleCollision(event: VehicleEntityCollisionEvent) {
        // Cancels the vehicle's collision with an AFK player, so a moving vehicle does not shove
        // them.
        if (protection.vehicles && afk(event.entity)) event.isCancelled = true
    }

    // Raids

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onRaid(event: RaidTriggerEvent) {
        // Stops an AFK player from starting a raid on entering a village.
        if (protection.raids && afk(event.player)) event.isCancelled = true
    }

    // Vibrations and other game events caused by the player

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onVibration(event: GenericGameEvent) {
        // Cancels game events the AFK player causes, such as the vibrations a sculk sensor or
        // warden picks up.
        if (protection.vibrations && afk(event.entity)) event.isCancelled = true
    }

    // Pickups

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickup(event: PlayerAttemptPickupItemEvent) {
        // The gains flags are negated: a false setting means the gain is blocked while AFK.
        if (!plugin.settings.gains.items && afk(event.player)) {
            // Keep the item from flying towards the player.
            event.flyAtPlayer = false
            // Cancelling alone would still let the item fly toward the player, hence the flag
            // above.
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickupArrow(event: PlayerPickupArrowEvent) {
        // Arrows use their own pickup event, separate from item pickup, under the same items
        // setting.
        if (!plugin.settings.gains.items && afk(event.player)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickupExperience(event: PlayerPickupExperienceEvent) {
        // Experience has its own gains setting, so orbs can be blocked while items are still
        // allowed.
        if (!plugin.settings.gains.experience && afk(event.player)) event.isCancelled = true
    }
}

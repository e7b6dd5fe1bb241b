// Stand-in for the Paper server API (org.bukkit.event.entity): just what Mo'Afks calls.
package org.bukkit.event.entity

import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.HumanEntity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.potion.PotionEffect

abstract class EntityEvent(open val entity: Entity) : Event()

open class EntityDamageEvent(entity: Entity, val cause: DamageCause, var damage: Double = 1.0) :
    EntityEvent(entity), Cancellable {
    override var isCancelled = false

    enum class DamageCause {
        KILL, WORLD_BORDER, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE,
        FIRE_TICK, MELTING, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE,
        STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL,
        HOT_FLOOR, CAMPFIRE, CRAMMING, DRYOUT, FREEZE, SONIC_BOOM,
    }
}

class EntityDamageByEntityEvent(val damager: Entity, entity: Entity, cause: DamageCause, damage: Double = 1.0) :
    EntityDamageEvent(entity, cause, damage)

class EntityCombustEvent(entity: Entity, var duration: Float = 8f) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

/** amount: the air the entity will have. */
class EntityAirChangeEvent(entity: Entity, var amount: Int) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityExhaustionEvent(override val entity: HumanEntity, var exhaustion: Float = 0.1f) :
    EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class FoodLevelChangeEvent(override val entity: HumanEntity, var foodLevel: Int) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityRegainHealthEvent(entity: Entity, var amount: Double, val regainReason: RegainReason) :
    EntityEvent(entity), Cancellable {
    override var isCancelled = false

    enum class RegainReason { REGEN, SATIATED, EATING, ENDER_CRYSTAL, MAGIC, MAGIC_REGEN, WITHER_SPAWN, WITHER, CUSTOM }
}

class EntityPotionEffectEvent(
    override val entity: LivingEntity,
    val oldEffect: PotionEffect?,
    val newEffect: PotionEffect?,
    val cause: Cause,
    val action: Action,
    var isOverride: Boolean = false,
) : EntityEvent(entity), Cancellable {
    override var isCancelled = false

    enum class Action { ADDED, CHANGED, CLEARED, REMOVED }

    enum class Cause {
        AREA_EFFECT_CLOUD, ARROW, ATTACK, AXOLOTL, BEACON, COMMAND, CONDUIT, CONVERSION, DEATH, DOLPHIN,
        EXPIRATION, FOOD, ILLUSION, MILK, PLUGIN, POTION_DRINK, POTION_SPLASH, TOTEM, TURTLE_HELMET,
        UNKNOWN, WARDEN, WITHER_ROSE,
    }
}

/** A mob taking (or dropping, with a null target) an entity as its target. */
class EntityTargetEvent(entity: Entity, var target: Entity?) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class PigZombieAngerEvent(entity: Entity, val target: Entity?, var newAnger: Int = 400) :
    EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

/**
 * Bukkit's event also gives the face of the block that was hit; this one does not.
 */
class ProjectileHitEvent(override val entity: Projectile, val hitEntity: Entity? = null, val hitBlock: Block? = null) :
    EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

/**
 * This event cannot be cancelled and is built on EntityEvent, unlike Paper's, which extends the
 * cancellable EntityDeathEvent that holds the drops.
 */
class PlayerDeathEvent(override val entity: Player, var deathMessage: String? = null) : EntityEvent(entity) {
    val player: Player get() = entity
}

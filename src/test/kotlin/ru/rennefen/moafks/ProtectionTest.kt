/*
 * Checks what an AFK player is shielded from. Each event is fired through Host.fire, and the
 * plug-in's answer is read from the event's cancelled flag. guarded groups the events under the
 * config switch that covers them. One test shows that every event is cancelled for an AFK player
 * and none for an active one, and another turns off one switch at a time so only its group gets
 * through. The void test covers where a player is put back, and the last test calls the Rules
 * functions behind these choices directly.
 */
package ru.rennefen.moafks

import com.destroystokyo.paper.event.entity.*
import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent
import io.papermc.paper.event.entity.*
import java.io.File
import org.bukkit.Location
import org.bukkit.craftbukkit.Host
import org.bukkit.entity.*
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.entity.*
import org.bukkit.event.entity.EntityDamageEvent.DamageCause.*
import org.bukkit.event.entity.EntityPotionEffectEvent.Action.*
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause.*
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.*
import org.bukkit.event.player.*
import org.bukkit.event.player.PlayerFishEvent.State.*
import org.bukkit.event.raid.RaidTriggerEvent
import org.bukkit.event.vehicle.*
import org.bukkit.event.world.GenericGameEvent
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtectionTest : PluginTest() {
    /**
     * Every event given here must be Cancellable, or the cast throws.
     */
    private fun cancelled(event: Event) = (Host.fire(event) as Cancellable).isCancelled
    private fun poison(p: Player, cause: EntityPotionEffectEvent.Cause) =
        EntityPotionEffectEvent(p, null, PotionEffect(PotionEffectType.POISON), cause, ADDED)

    /** What each switch guards an AFK player from. */
    private fun guarded(p: Player, mob: Mob = Mob(p.location)) = mapOf<String, List<Event>>(
        "damage" to listOf(EntityDamageEvent(p, FALL), EntityCombustEvent(p), EntityAirChangeEvent(p, 299)),
        "knockback" to listOf(EntityKnockbackEvent(p), EntityPushedByEntityAttackEvent(p, mob)),
        "projectiles" to listOf(ProjectileHitEvent(Projectile(p.location), p), PlayerFishEvent(p, p, CAUGHT_ENTITY)),
        "effects" to listOf(poison(p, ARROW)),
        "hunger" to listOf(FoodLevelChangeEvent(p, 19), EntityExhaustionEvent(p), EntityRegainHealthEvent(p, 1.0, SATIATED)),
        "mobs" to listOf(EntityTargetEvent(mob, p), WardenAngerChangeEvent(mob, p, 0, 9), EndermanAttackPlayerEvent(mob, p),
            PigZombieAngerEvent(mob, p), PhantomPreSpawnEvent(p.location, p)),
        "vehicles" to listOf(VehicleEnterEvent(mob, p), VehicleEntityCollisionEvent(mob, p)),
        "raids" to listOf(RaidTriggerEvent(p.world, p)),
        "vibrations" to listOf(GenericGameEvent(p.location, p)),
        "items" to listOf(PlayerAttemptPickupItemEvent(p), PlayerPickupArrowEvent(p)),
        "experience" to listOf(PlayerPickupExperienceEvent(p)),
    )

    @Test
    fun `an AFK player is protected, one who isn't is not, and what is left alone`() {
        start()
        val alex = Host.join("Alex")
        val bea = Host.join("Bea")
        Host.line("Alex: /afk")
        guarded(alex).values.flatten().forEach { assertEquals(true, cancelled(it), "$it") }
        guarded(bea).values.flatten().forEach { assertEquals(false, cancelled(it)) }
        // The pickup is cancelled, and the item is also not made to fly toward the player.
        assertEquals(false, Host.fire(PlayerAttemptPickupItemEvent(alex)).flyAtPlayer)
        val mob = Mob(alex.location)
        // Events an AFK player still gets: KILL damage, air at 301, food rising to 20, healing
        // from eating, warden anger falling, targeting nobody, a caught fish, and an effect from a
        // plug-in.
        listOf(EntityDamageEvent(alex, KILL), EntityAirChangeEvent(alex, 301), FoodLevelChangeEvent(alex, 20),
            EntityRegainHealthEvent(alex, 1.0, EATING), WardenAngerChangeEvent(mob, alex, 9, 5), EntityTargetEvent(mob, null),
            PlayerFishEvent(alex, alex, CAUGHT_FISH), poison(alex, PLUGIN),
        ).forEach { assertEquals(false, cancelled(it)) }
    }

    @Test
    fun `each switch turned off lets only its own events through`() {
        start()
        val alex = Host.join("Alex")
        Host.line("Alex: /afk")
        for (off in guarded(alex).keys) {
            // items and experience sit under gains, where true lets the player collect; every
            // other switch is a protection flag set to false. Each pass writes a whole new file,
            // so the switches from earlier passes return to their defaults.
            File(dir, "MoAfks/config.yml").writeText(if (off in "items experience") "gains: {$off: true}" else "protection: {$off: false}")
            // The line has no player prefix, so it runs as the console.
            Host.line("/moafks reload")
            guarded(alex).forEach { (key, events) -> events.forEach { assertEquals(key != off, cancelled(it), "$off $it") } }
        }
    }

    @Test
    fun `the void brings them back to their AFK spot, else their respawn point, else the spawn`() {
        start()
        val alex = Host.join("Alex")
        val bea = Host.join("Bea")
        val anchor = Location(Host.world, 3.0, 70.0, 3.0)
        alex.location = anchor
        Host.line("Alex: /afk")
        alex.location = Location(Host.world, 3.0, -90.0, 3.0)
        // The void hit is cancelled and the player is put back at the spot where /afk was typed.
        assertEquals(true, cancelled(EntityDamageEvent(alex, VOID)))
        assertEquals(anchor, alex.location)
        saw("[Alex] You fell into the void while AFK and were brought back.")
        // Leaving AFK here lets the next /afk record a new spot.
        Host.line("Alex: /afk")
        // This time the AFK spot itself is in the void, so it is passed over. Alex goes to the
        // respawn point, and Bea, who has none, goes to the world spawn.
        for (p in listOf(alex, bea)) {
            p.location = Location(Host.world, 9.0, -70.0, 9.0)
            Host.line("${p.name}: /afk")
            p.respawnLocation = anchor.takeIf { p == alex }
            Host.fire(EntityDamageEvent(p, VOID))
        }
        assertEquals(listOf(anchor, Host.world.spawnLocation), listOf(alex.location, bea.location))
    }

    @Test
    fun `damage verdicts and blocked effects`() {
        // The default Protection has both damage and void on.
        val on = Settings.Protection()
        val off = on.copy(damage = false, void = false)
        // KILL stays allowed even with protection on, and VOID is a RESCUE only while void is on.
        // With damage off, FALL is allowed, yet PROJECTILE and STARVATION are still cancelled.
        assertEquals("ALLOW RESCUE CANCEL ALLOW CANCEL CANCEL ALLOW",
            listOf(KILL to on, VOID to on, FIRE to on, VOID to off, PROJECTILE to off, STARVATION to off, FALL to off)
            .joinToString(" ") { Rules.damage(it.first, it.second).name })
        // Only added ARROW effects and changed BEACON effects are blocked. Removals, commands and
        // plug-ins pass, and nothing is blocked when the last flag is false.
        assertEquals(listOf(true, true, false, false, false, false), listOf(ADDED to ARROW, CHANGED to BEACON, REMOVED to MILK,
            ADDED to COMMAND, ADDED to PLUGIN).map { Rules.blocksEffect(it.first, it.second, true) } + Rules.blocksEffect(ADDED, ARROW, false))
    }
}

package ru.rennefen.moafks

import kotlin.math.abs
import org.bukkit.event.entity.EntityDamageEvent.DamageCause
import org.bukkit.event.entity.EntityPotionEffectEvent

/** The decisions the listeners and the tracker rest on, free of any server state. */
object Rules {

    /** Whether the view turned past [degrees] on either axis; yaw wraps at 360, so 359 to 1 is 2. */
    fun turned(yaw: Float, pitch: Float, yaw2: Float, pitch2: Float, degrees: Double): Boolean {
        val yawDelta = abs(yaw2 - yaw) % 360
        return minOf(yawDelta, 360 - yawDelta) > degrees || abs(pitch2 - pitch) > degrees
    }

    /** The first danger that keeps the player from going AFK, or null when there is none. */
    fun danger(situation: Situation, rules: Settings.AntiAbuse): Danger? = with(situation) {
        when {
            inCombat != null && inCombat < rules.combatSeconds -> Danger.COMBAT
            rules.falling && (gliding || (!onGround && !inVehicle && fallDistance > 0f)) -> Danger.FALLING
            rules.burning && (fireTicks > 0 || freezeTicks > 0) -> Danger.BURNING
            rules.liquids && (inWater || inLava) -> Danger.LIQUID
            rules.targeted && targeted -> Danger.TARGETED
            else -> null
        }
    }

    /** Why [danger] refuses AFK, in English for the tools and the web API, and when to try again. */
    fun refusal(danger: Danger, rules: Settings.AntiAbuse): String = when (danger) {
        Danger.COMBAT -> "the player was in a fight: try again ${rules.combatSeconds} seconds after the last hit"
        Danger.FALLING -> "the player is falling or gliding: try again once they stand on the ground"
        Danger.BURNING -> "the player is on fire or freezing: try again once it has passed"
        Danger.LIQUID -> "the player is in water or lava: try again once they are out"
        Danger.TARGETED -> "a mob is after the player: try again once it has lost them"
    }

    /**
     * The warning stage, in seconds left, that [remaining] has just reached and that wasn't shown
     * yet, or null. Every stage reached is marked in [warned], so each shows once: with stages
     * [60, 30, 10] and 25 seconds left, 30 is shown and 60 is skipped.
     */
    fun warning(remaining: Long, stages: List<Int>, warned: MutableSet<Int>): Long? {
        val reached = stages.filter { remaining <= it && it !in warned }
        warned += reached
        return reached.minOrNull()?.toLong()
    }

    /** The duration message for [seconds] and the values it shows. */
    fun duration(seconds: Long): Pair<Message, Map<String, String>> = when {
        seconds < 60 -> Message.DURATION_SECONDS to mapOf("seconds" to "$seconds")
        seconds < 3600 -> Message.DURATION_MINUTES to mapOf("minutes" to "${seconds / 60}", "seconds" to "${seconds % 60}")
        else -> Message.DURATION_HOURS to mapOf("hours" to "${seconds / 3600}", "minutes" to "${seconds % 3600 / 60}")
    }

    /** What becomes of damage from [cause] to an AFK player. */
    fun damage(cause: DamageCause, on: Settings.Protection): DamageVerdict = when {
        cause == DamageCause.KILL -> DamageVerdict.ALLOW
        cause == DamageCause.VOID -> if (on.void) DamageVerdict.RESCUE else DamageVerdict.ALLOW
        on.damage -> DamageVerdict.CANCEL
        cause == DamageCause.PROJECTILE && on.projectiles -> DamageVerdict.CANCEL
        cause == DamageCause.STARVATION && on.hunger -> DamageVerdict.CANCEL
        else -> DamageVerdict.ALLOW
    }

    /** Whether a harmful effect being added or changed is held off, unless a command or a plugin gave it. */
    fun blocksEffect(
        action: EntityPotionEffectEvent.Action,
        cause: EntityPotionEffectEvent.Cause,
        harmful: Boolean,
    ): Boolean = harmful &&
        (action == EntityPotionEffectEvent.Action.ADDED || action == EntityPotionEffectEvent.Action.CHANGED) &&
        cause != EntityPotionEffectEvent.Cause.COMMAND && cause != EntityPotionEffectEvent.Cause.PLUGIN

    /** The triggers the pressed keys stand for: any direction is MOVE. */
    fun inputTriggers(
        forward: Boolean, backward: Boolean, left: Boolean, right: Boolean,
        jump: Boolean, sneak: Boolean, sprint: Boolean,
    ): List<Trigger> = listOfNotNull(
        Trigger.MOVE.takeIf { forward || backward || left || right },
        Trigger.JUMP.takeIf { jump },
        Trigger.SNEAK.takeIf { sneak },
        Trigger.SPRINT.takeIf { sprint },
    )

    private val OWN_COMMAND = Regex("^/(moafks:)?(afk|moafks)(\\s.*)?$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /** Whether [message] runs `/afk` or `/moafks`, in any case, with or without `moafks:`. */
    fun isOwnCommand(message: String): Boolean = OWN_COMMAND.matches(message.trim())
}

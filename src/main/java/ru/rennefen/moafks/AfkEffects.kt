/*
 * Builds the player-facing AFK effects from settings once, at construction: four optional sounds,
 * an optional particle type for a ring, and an optional MiniMessage nickname mark. A bad setting
 * is logged as a warning and becomes null, the same as a disabled one. After that, play and ring
 * quietly skip whatever is null, so callers never need to check. Sounds play on the player
 * themselves, and the ring is drawn from evenly spaced points around them.
 */
package ru.rennefen.moafks

import io.papermc.paper.registry.RegistryAccess
import io.papermc.paper.registry.RegistryKey
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import net.kyori.adventure.key.Key
import net.kyori.adventure.sound.Sound
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.entity.Player

internal class AfkEffects(settings: Settings, private val log: Log) {

    /**
     * Each sound is null when it is disabled or its key can't be parsed.
     */
    val enter = toSound(settings.sounds.enter, "sounds.enter")
    val exit = toSound(settings.sounds.exit, "sounds.exit")
    val declined = toSound(settings.sounds.declined, "sounds.declined")
    val warning = toSound(settings.sounds.warning, "sounds.warning")

    private val particle: Particle? = settings.effects.particles
        .takeIf { it.enabled }
        ?.let { spec ->
            val key = NamespacedKey.fromString(spec.type.trim().lowercase())
            val particle = key?.let { RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.PARTICLE_TYPE).get(it) }
            when {
                particle == null -> {
                    log.warn(
                        "effects.particles.type: unknown id \"${spec.type}\""
                    )
                    null
                }
                // Dust-like types need extra data to spawn.
                particle.dataType != Void::class.java -> {
                    log.warn("effects.particles.type: " +
                        "${spec.type} needs extra data; pick another particle")
                    null
                }
                else -> particle
            }
        }
    /**
     * The radius is used as given, with no clamp.
     */
    private val radius = settings.effects.particles.radius
    /**
     * The point count is clamped, so 2 becomes 3 and 100 becomes 64.
     */
    private val points = settings.effects.particles.points.coerceIn(3, 64)

    val mark = settings.effects.nickname
        .takeIf { it.enabled }
        ?.let {
            // A parse failure is logged and leaves mark null, the same as a disabled mark.
            runCatching { MiniMessage.miniMessage().deserialize(it.mark) }
                .onFailure { e -> log.warn("effects.nickname.mark: ${e.message}") }
                .getOrNull()
        }

    fun play(player: Player, sound: Sound?) {
        sound?.let { player.playSound(it, Sound.Emitter.self()) }
    }

    // A flat ring around the player. To everyone, or just to them.
    fun ring(player: Player, onlyFor: Boolean = false) {
        val particle = particle ?: return
        // The centre is lifted one block above the player's feet.
        val center = player.location.add(0.0, 1.0, 0.0)
        for (i in 0 until points) {
            // With 8 points, i = 2 gives an angle of PI/2, so that dot sits radius blocks along +z
            // from the centre.
            val angle = 2 * PI * i / points
            val dot = center.clone()
                .add(cos(angle) * radius, 0.0, sin(angle) * radius)
            // Player.spawnParticle shows the dot only to this player, while World.spawnParticle
            // shows it to everyone nearby.
            if (onlyFor) {
                player.spawnParticle(particle, dot,
                    1, 0.05, 0.05, 0.05, 0.0)
            } else {
                player.world.spawnParticle(particle, dot,
                    1, 0.05, 0.05, 0.05, 0.0)
            }
        }
    }

    /**
     * A disabled or invalid sound yields null, and the warning names the setting path, for example
     * "sounds.enter.key".
     */
    private fun toSound(spec: Settings.SoundSpec, path: String): Sound? {
        if (!spec.enabled) return null
        val key = runCatching { Key.key(spec.key.trim().lowercase()) }
            .getOrNull()
        if (key == null) {
            log.warn("$path.key: \"${spec.key}\" isn't a valid sound id")
            return null
        }
        return Sound.sound(key, Sound.Source.MASTER, spec.volume, spec.pitch)
    }
}

// Stand-in for the Paper server API (org.bukkit.entity): just what Mo'Afks calls.
package org.bukkit.entity

import java.net.InetSocketAddress
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import net.kyori.adventure.identity.Identity
import net.kyori.adventure.pointer.Pointers
import net.kyori.adventure.sound.Sound
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.craftbukkit.Host
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.metadata.MetadataValue
import org.bukkit.persistence.PersistentDataContainer

/** Anything in a world. Its state is plain fields; [location] hands out copies, as Bukkit's does. */
open class Entity(location: Location, open val name: String = "Entity", val uniqueId: UUID = UUID.randomUUID()) {
    private var here = location.clone()

    /** A copy of where it is; set it to move (between worlds too). */
    var location: Location
        get() = here.clone()
        set(value) {
            val old = here.world
            here = value.clone()
            if (old !== value.world && old?.entities?.remove(this) == true) value.world?.spawn(this)
        }
    val world: World get() = here.world ?: error("$name has no world")

    var isDead = false
    var isOnGround = true
    var fallDistance = 0f
    var fireTicks = 0
    var freezeTicks = 0
    var isInWater = false
    var isInLava = false
    var isInsideVehicle = false

    fun getNearbyEntities(x: Double, y: Double, z: Double): List<Entity> =
        world.getNearbyEntities(here, x, y, z).filter { it !== this }

    /** Moves it now; for players a PlayerTeleportEvent comes first and may stop it. */
    open fun teleport(to: Location): Boolean {
        location = to
        return true
    }

    /**
     * The future is already complete when it is returned, unlike Paper, where it may complete
     * later after chunks load.
     */
    fun teleportAsync(to: Location): CompletableFuture<Boolean> = CompletableFuture.completedFuture(teleport(to))

    // Metadata is kept by id while the server runs, as Bukkit keeps it.
    fun getMetadata(key: String): List<MetadataValue> =
        Bukkit.getServer().metadataOf(uniqueId)[key]?.toList() ?: emptyList()

    fun setMetadata(key: String, value: MetadataValue) {
        val values = Bukkit.getServer().metadataOf(uniqueId).getOrPut(key) { CopyOnWriteArrayList() }
        values.removeIf { it.owningPlugin == value.owningPlugin }
        values.add(value)
    }

    override fun toString() = "${javaClass.simpleName}{$name}"
}

open class LivingEntity(location: Location, name: String = "LivingEntity", uniqueId: UUID = UUID.randomUUID()) :
    Entity(location, name, uniqueId) {
    /**
     * Health is a plain field: setting it to 0 does not kill the entity, and values out of range
     * are not refused, unlike Bukkit's setHealth, which throws outside 0 to max health.
     */
    var health = 20.0
    var remainingAir = 300
    var isGliding = false
    var isCollidable = true
}

open class Mob(location: Location, name: String = "Mob", uniqueId: UUID = UUID.randomUUID()) :
    LivingEntity(location, name, uniqueId) {
    var target: LivingEntity? = null
}

open class Projectile(location: Location, var shooter: LivingEntity? = null, name: String = "Projectile") :
    Entity(location, name)

open class HumanEntity(location: Location, name: String, uniqueId: UUID) : LivingEntity(location, name, uniqueId) {
    var foodLevel = 20
}

/** A connected player; Host.join makes them. Messages they get print as "[NAME] …". */
class Player(
    override val name: String,
    uniqueId: UUID,
    location: Location,
    /** What locale() answers: the client's language. */
    var clientLocale: Locale = Locale.US,
    val address: InetSocketAddress? = null,
) : HumanEntity(location, name, uniqueId), CommandSender {
    var isOnline = true
    var isFlying = false
    var isSleepingIgnored = false
    var respawnLocation: Location? = null
    /** Permissions set for this player; they win over plugin.yml's defaults. */
    val grants: MutableMap<String, Boolean> = mutableMapOf()
    /** Sounds played to this player, and particles spawned only for them (the last 1000). */
    val sounds: MutableList<Sound> = CopyOnWriteArrayList()
    val particles: MutableList<Pair<Particle, Location>> = CopyOnWriteArrayList()
    private var listName: Component? = null

    override var isOp: Boolean
        get() = uniqueId in Bukkit.getServer().operators
        set(value) {
            if (value) Bukkit.getServer().operators.add(uniqueId) else Bukkit.getServer().operators.remove(uniqueId)
        }

    val persistentDataContainer: PersistentDataContainer get() = Bukkit.getServer().dataOf(uniqueId)

    fun locale(): Locale = clientLocale
    fun displayName(): Component = Component.text(name)
    fun playerListName(): Component = listName ?: Component.text(name)
    fun playerListName(name: Component?) { listName = name }

    override fun hasPermission(name: String): Boolean {
        grants[name]?.let { return it }
        return when (Bukkit.getServer().permissionDefault(name)?.lowercase()) {
            "true" -> true
            "false" -> false
            "not op", "!op", "notop" -> !isOp
            else -> isOp // "op", and permissions nobody declared
        }
    }

    override fun sendMessage(message: Component) = Host.print("[$name] ${Host.plain(message)}")
    override fun sendActionBar(message: Component) = Host.print("[$name action bar] ${Host.plain(message)}")
    override fun playSound(sound: Sound, emitter: Sound.Emitter) { sounds.add(sound) }

    override fun pointers(): Pointers = Pointers.builder()
        .withStatic(Identity.UUID, uniqueId)
        .withStatic(Identity.NAME, name)
        .withDynamic(Identity.DISPLAY_NAME) { displayName() }
        .withDynamic(Identity.LOCALE) { clientLocale }
        .build()

    /**
     * Only the particle and a copy of the location are recorded; count, offsets and extra are
     * ignored and nothing is sent.
     */
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double, extra: Double) {
        particles.add(particle to location.clone())
        while (particles.size > 1000) particles.removeAt(0)
    }

    /** Prints "[NAME kicked] reason" and disconnects them (PlayerQuitEvent). */
    fun kick(message: Component? = null) {
        if (!isOnline) return
        // No PlayerKickEvent is fired, unlike Paper, where a kick first fires that cancellable
        // event; here the player always leaves, with PlayerQuitEvent.
        Host.print("[$name kicked] ${Host.plain(message ?: Component.text("Kicked"))}")
        Host.leave(this)
    }

    override fun teleport(to: Location): Boolean {
        val from = location
        val event = PlayerTeleportEvent(this, from, to.clone())
        if (!event.callEvent()) return false
        location = event.to
        if (from.world !== event.to.world) PlayerChangedWorldEvent(this, from.world!!).callEvent()
        return true
    }
}

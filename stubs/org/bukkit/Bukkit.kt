// Stand-in for the Paper server API (org.bukkit): just what Mo'Afks, bStats and the stand-in console call.
package org.bukkit

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.floor
import net.kyori.adventure.text.Component
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.metadata.MetadataValue
import org.bukkit.persistence.PersistentDataContainer
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scoreboard.ScoreboardManager
import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.command.brigadier.CommandSourceStack

/** Static access to the running server; bStats calls these as static methods. */
object Bukkit {
    private var current: Server? = null

    @JvmStatic fun setServer(server: Server?) { current = server }
    /**
     * This stub throws when no server is set; Bukkit's getServer just returns its field, which is
     * null before a server starts.
     */
    @JvmStatic fun getServer(): Server = current ?: error("The stand-in server isn't running: call Host.start first")
    @JvmStatic fun getName(): String = getServer().name
    @JvmStatic fun getVersion(): String = getServer().version
    @JvmStatic fun getOnlineMode(): Boolean = getServer().onlineMode
    @JvmStatic fun getOnlinePlayers(): Collection<Player> = getServer().onlinePlayers
    @JvmStatic fun getScheduler(): BukkitScheduler = getServer().scheduler
    @JvmStatic fun getPluginManager(): PluginManager = getServer().pluginManager
    @JvmStatic fun getScoreboardManager(): ScoreboardManager = getServer().scoreboardManager
    @JvmStatic fun getConsoleSender(): ConsoleCommandSender = getServer().consoleSender
    @JvmStatic fun getPlayer(id: UUID): Player? = getServer().getPlayer(id)
    @JvmStatic fun getPlayer(name: String): Player? = getServer().getPlayer(name)
    @JvmStatic fun getPlayerExact(name: String): Player? = getServer().getPlayerExact(name)
    @JvmStatic fun getWorlds(): List<World> = getServer().worlds
    @JvmStatic fun getWorld(name: String): World? = getServer().getWorld(name)
}

/** The server's state: players, worlds, plug-ins, commands, operators and kept player data. */
class Server(val scheduler: BukkitScheduler) {
    val name = "Paper"
    val version = "1.21.8-stand-in (MC: 1.21.8)"
    var onlineMode = true
    val pluginManager = PluginManager(this)
    val scoreboardManager = ScoreboardManager()
    val consoleSender = ConsoleCommandSender()

    /** Names of other plug-ins this run counts as enabled ("Plan", "TAB", …). */
    val enabledPlugins: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Operators, by account id. */
    val operators: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    /** plugin.yml's permission defaults: "true", "false", "op" or "not op". */
    val permissionDefaults: MutableMap<String, String> = ConcurrentHashMap()

    internal val players = CopyOnWriteArrayList<Player>()
    internal val worldList = CopyOnWriteArrayList<World>()
    internal val plugins = CopyOnWriteArrayList<Plugin>()
    internal val commands = ConcurrentHashMap<String, Pair<Plugin, BasicCommand>>()
    // Kept by account id across quit and join, as the server's player files would.
    internal val playerData = ConcurrentHashMap<UUID, PersistentDataContainer>()
    internal val metadata = ConcurrentHashMap<UUID, MutableMap<String, MutableList<MetadataValue>>>()
    internal val lastLocation = ConcurrentHashMap<UUID, Location>()

    val onlinePlayers: Collection<Player> get() = players.toList()
    val worlds: List<World> get() = worldList.toList()

    fun getWorld(name: String): World? = worldList.firstOrNull { it.name == name }
    fun getPlayer(id: UUID): Player? = players.firstOrNull { it.uniqueId == id }
    fun getPlayerExact(name: String): Player? = players.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** Exact name first, else the closest name starting with it. */
    fun getPlayer(name: String): Player? = getPlayerExact(name)
        ?: players.filter { it.name.startsWith(name, ignoreCase = true) }.minByOrNull { it.name.length }

    fun permissionDefault(permission: String): String? = permissionDefaults[permission]

    /** Runs "label args" as [sender]: by label, after the command's permission check. */
    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val line = commandLine.removePrefix("/")
        val label = line.substringBefore(' ').lowercase()
        val rest = line.substringAfter(' ', "")
        val args = if (rest.isEmpty()) emptyArray() else rest.split(" ").toTypedArray()
        val (plugin, command) = commands[label] ?: run {
            sender.sendMessage(Component.text("Unknown or incomplete command: /$line"))
            return false
        }
        if (!command.canUse(sender)) {
            sender.sendMessage(Component.text("You don't have permission."))
            return true
        }
        try {
            command.execute(Source(sender, sender as? Entity), args)
        } catch (e: Throwable) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"))
            pluginManager.report(plugin, "Unhandled exception executing command '/$label' in ${plugin.name}", e)
        }
        return true
    }

    /** What the command suggests for "label args" as [sender]. */
    fun complete(sender: CommandSender, commandLine: String): List<String> {
        val line = commandLine.removePrefix("/")
        val (_, command) = commands[line.substringBefore(' ').lowercase()] ?: return emptyList()
        if (!command.canUse(sender)) return emptyList()
        val args = line.substringAfter(' ', "").split(" ").toTypedArray()
        return command.suggest(Source(sender, sender as? Entity), args).toList()
    }

    internal fun dataOf(id: UUID): PersistentDataContainer = playerData.getOrPut(id) { PersistentDataContainer() }
    internal fun metadataOf(id: UUID) = metadata.getOrPut(id) { ConcurrentHashMap() }

    private class Source(override val sender: CommandSender, override val executor: Entity?) : CommandSourceStack
}

/** A position in a world. Mutable, as Bukkit's: add() changes it in place. */
class Location @JvmOverloads constructor(
    var world: World?,
    var x: Double,
    var y: Double,
    var z: Double,
    var yaw: Float = 0f,
    var pitch: Float = 0f,
) : Cloneable {
    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()
    val block: Block get() = (world ?: error("Location has no world")).getBlockAt(blockX, blockY, blockZ)

    fun add(x: Double, y: Double, z: Double): Location {
        this.x += x; this.y += y; this.z += z
        return this
    }

    public override fun clone(): Location = Location(world, x, y, z, yaw, pitch)

    override fun equals(other: Any?) = other is Location && other.world === world &&
        other.x == x && other.y == y && other.z == z && other.yaw == yaw && other.pitch == pitch

    override fun hashCode() = listOf(world?.name, x, y, z, yaw, pitch).hashCode()
    override fun toString() = "Location{world=${world?.name},x=$x,y=$y,z=$z,yaw=$yaw,pitch=$pitch}"
}

/** A world: blocks (air unless set), entities, a spawn and a border. */
class World(val name: String) {
    /**
     * The uid is derived from the name, so a world with the same name always gets the same uid
     * here; Bukkit keeps each world's uid stored with the world.
     */
    val uid: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    var minHeight = -64
    var maxHeight = 320
    private var spawn = Location(this, 0.5, 64.0, 0.5)
    var spawnLocation: Location
        get() = spawn.clone()
        set(value) { spawn = value.clone() }
    val worldBorder = WorldBorder(this)
    val entities: MutableList<Entity> = CopyOnWriteArrayList()
    /** Particles spawned for everyone, newest last (the last 1000). */
    val particles: MutableList<Pair<Particle, Location>> = CopyOnWriteArrayList()
    private val blocks = ConcurrentHashMap<Triple<Int, Int, Int>, Material>()

    fun getBlockAt(x: Int, y: Int, z: Int) = Block(this, x, y, z)
    fun getBlockAt(location: Location) = getBlockAt(location.blockX, location.blockY, location.blockZ)

    internal fun typeAt(x: Int, y: Int, z: Int) = blocks[Triple(x, y, z)] ?: Material.AIR
    internal fun setType(x: Int, y: Int, z: Int, type: Material) {
        if (type == Material.AIR) blocks.remove(Triple(x, y, z)) else blocks[Triple(x, y, z)] = type
    }

    /** Puts an entity into this world, at its location. */
    fun <T : Entity> spawn(entity: T): T {
        if (entity !in entities) entities.add(entity)
        return entity
    }

    /**
     * Only each entity's location point is tested against the box, not its bounding box as in
     * Bukkit.
     */
    fun getNearbyEntities(location: Location, x: Double, y: Double, z: Double): List<Entity> =
        entities.filter {
            val at = it.location
            abs(at.x - location.x) <= x && abs(at.y - location.y) <= y && abs(at.z - location.z) <= z
        }

    /**
     * This stub keeps one entry per call and ignores count, offsets and extra; Bukkit sends count
     * particles, spread by those offsets, to players in range.
     */
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double, extra: Double) {
        particles.add(particle to location.clone())
        while (particles.size > 1000) particles.removeAt(0)
    }

    override fun toString() = "World{$name}"
}

class WorldBorder(val world: World) {
    var center: Location = Location(world, 0.0, 0.0, 0.0)
    var size = 59_999_968.0

    fun isInside(location: Location): Boolean =
        location.world === world && abs(location.x - center.x) <= size / 2 && abs(location.z - center.z) <= size / 2
}

/** Block types: the ones Mo'Afks names and a few common ones. */
enum class Material(val isSolid: Boolean, val isOccluding: Boolean = isSolid) {
    AIR(false),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    SAND(true),
    BEDROCK(true),
    OAK_PLANKS(true),
    GLASS(true, false),
    OAK_LEAVES(true, false),
    SHORT_GRASS(false),
    TORCH(false),
    WATER(false),
    LAVA(false),
    FIRE(false),
    SOUL_FIRE(false),
    POWDER_SNOW(false),
    CACTUS(true, false),
    SWEET_BERRY_BUSH(false),
    WITHER_ROSE(false),
    CAMPFIRE(true, false),
    SOUL_CAMPFIRE(true, false),
    MAGMA_BLOCK(true),
}

interface Keyed {
    val key: NamespacedKey
}

data class NamespacedKey(val namespace: String, val key: String) {
    constructor(plugin: Plugin, key: String) : this(plugin.name.lowercase(), key)

    init {
        require(namespace.isNotEmpty() && namespace.all { it in NAMESPACE }) { "Invalid namespace: $namespace" }
        require(key.isNotEmpty() && key.all { it in KEY }) { "Invalid key: $key" }
    }

    override fun toString() = "$namespace:$key"

    companion object {
        private const val NAMESPACE = "abcdefghijklmnopqrstuvwxyz0123456789._-"
        private const val KEY = "$NAMESPACE/"

        @JvmStatic fun minecraft(key: String) = NamespacedKey("minecraft", key)

        /** "ns:key", or "key" in minecraft; null when it isn't a valid key. */
        @JvmStatic fun fromString(string: String): NamespacedKey? {
            val parts = string.split(":")
            if (parts.size > 2) return null
            val namespace = if (parts.size == 2) parts[0].ifEmpty { "minecraft" } else "minecraft"
            return runCatching { NamespacedKey(namespace, parts.last()) }.getOrNull()
        }
    }
}

fun interface Registry<T : Keyed> {
    fun get(key: NamespacedKey): T?
}

enum class Particle(val dataType: Class<*> = Void::class.java) : Keyed {
    END_ROD, HAPPY_VILLAGER, CLOUD, FLAME, SOUL_FIRE_FLAME, HEART, NOTE, PORTAL, ENCHANT, SMOKE, BUBBLE,
    DUST(DustOptions::class.java);

    override val key: NamespacedKey get() = NamespacedKey.minecraft(name.lowercase())

    /**
     * This stub holds only a size; Bukkit's DustOptions also carries a colour.
     */
    class DustOptions(val size: Float)
}

/** The keys a player holds (Paper's PlayerInputEvent). */
class Input(
    val isForward: Boolean = false,
    val isBackward: Boolean = false,
    val isLeft: Boolean = false,
    val isRight: Boolean = false,
    val isJump: Boolean = false,
    val isSneak: Boolean = false,
    val isSprint: Boolean = false,
)

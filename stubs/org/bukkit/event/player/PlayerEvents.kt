// Stand-in for the Paper server API (org.bukkit.event.player): just what Mo'Afks and the stand-in console call.
package org.bukkit.event.player

import java.net.InetAddress
import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.Input
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action

abstract class PlayerEvent(val player: Player, async: Boolean = false) : Event(async)

/** Fired before a player joins, off the main thread on a real server. */
class AsyncPlayerPreLoginEvent(val name: String, val address: InetAddress, val uniqueId: UUID) : Event(true) {
    var loginResult = Result.ALLOWED
    var kickMessage: Component = Component.empty()

    enum class Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}

class PlayerJoinEvent(player: Player, private var message: Component?) : PlayerEvent(player) {
    fun joinMessage(): Component? = message
    fun joinMessage(message: Component?) { this.message = message }
}

class PlayerQuitEvent(player: Player, private var message: Component?) : PlayerEvent(player) {
    fun quitMessage(): Component? = message
    fun quitMessage(message: Component?) { this.message = message }
}

class PlayerRespawnEvent(player: Player, var respawnLocation: Location) : PlayerEvent(player)

class PlayerChangedWorldEvent(player: Player, val from: World) : PlayerEvent(player)

/**
 * This is not a PlayerMoveEvent here, so move handlers never see teleports, unlike Bukkit, where
 * PlayerTeleportEvent extends PlayerMoveEvent and reaches them too.
 */
class PlayerTeleportEvent(player: Player, var from: Location, var to: Location) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerMoveEvent(player: Player, var from: Location, var to: Location) : PlayerEvent(player), Cancellable {
    override var isCancelled = false

    fun hasChangedOrientation() = from.yaw != to.yaw || from.pitch != to.pitch
}

class PlayerInputEvent(player: Player, val input: Input) : PlayerEvent(player)

/** message: the whole line, with its slash ("/afk brb"). */
class PlayerCommandPreprocessEvent(player: Player, var message: String) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

/**
 * isCancelled is a plain flag here; in Bukkit it reads as denying use of the clicked block, and
 * setting it denies both the block and the item in hand.
 */
class PlayerInteractEvent(player: Player, val action: Action, val clickedBlock: Block? = null) :
    PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerInteractEntityEvent(player: Player, val rightClicked: Entity) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerDropItemEvent(player: Player) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerSwapHandItemsEvent(player: Player) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerItemHeldEvent(player: Player, val previousSlot: Int, val newSlot: Int) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerFishEvent(player: Player, val caught: Entity?, val state: State) : PlayerEvent(player), Cancellable {
    override var isCancelled = false

    enum class State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED }
}

class PlayerAttemptPickupItemEvent(player: Player, val remaining: Int = 0) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
    var flyAtPlayer = true
}

class PlayerPickupArrowEvent(player: Player) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

package ru.rennefen.moafks

import com.rennefen.worldapi.expansion.v2.Action
import com.rennefen.worldapi.expansion.v2.Param
import com.rennefen.worldapi.expansion.v2.Permission
import com.rennefen.worldapi.expansion.v2.PlayerRef
import com.rennefen.worldapi.expansion.v2.Request

import java.time.Instant

import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Drives a player into and out of AFK on `players/{player}/afk`: [enter] takes an optional `reason` in the body,
 * [leave] removes the AFK on the same path.
 *
 * Anti-abuse still stands: a player mid-fight, falling, burning, in water or lava, or with a mob after
 * them is refused with `400`, and the reason says why. Putting an already-AFK player in AFK again, or waking
 * someone already back, is not an error: the answer says what is, and `changed` reports whether anything did.
 */
object AfksActions : AfksResources() {
    val reason: Param<String> = text("reason", "Why the player is away, shown to everyone; cut to the server's reason_length")

    /** Marks the player AFK, with the reason if one came along. */
    val enter: Action = action(
        "players/{player}/afk",
        "Puts an online player into AFK, as /afk [reason] does. Anti-abuse still applies: a player in a fight, falling, burning, in " +
            "water or lava, or with a mob after them is refused with 400 and why. Already AFK: answers as they are, changed false",
    ) { enter(it) }
        .body(reason)
        .permission(Permission.PLAYERS_MODERATE)
        .onServerThread()
        .returns(AfkChange::class.java)

    /** Takes the player back out of AFK. */
    val leave: Action = remove(
        "players/{player}/afk",
        "Takes an online player out of AFK, as acting or /afk again does: they hear they're back, and a spot that hurts moves them. " +
            "Not AFK: answers so, changed false",
    ) { leave(it) }
        .permission(Permission.PLAYERS_MODERATE)
        .onServerThread()
        .returns(AfkChange::class.java)

    private fun enter(req: Request): AfkChange {
        val (who, online) = online(req)
        val afk = plugin.afk
        val settings = plugin.settings
        // An already-AFK player is answered as they are before the on/off and anti-abuse checks,
        // so this holds even with the plugin turned off or while they are fighting.
        afk.state(who.uuid)?.let { return change(who, it, changed = false) }
        if (!settings.enabled) throw IllegalArgumentException("Mo’Afks is turned off on this server")
        afk.refusal(online)?.let { throw IllegalArgumentException(Rules.refusal(it, settings.antiAbuse)) }
        // A negative reason_length is treated as 0, which drops every reason. The reason is
        // trimmed, then cut, then a blank result becomes null. With a length of 5, "  gone fishing
        // " becomes "gone ".
        val why = req[reason]?.trim()?.take(settings.manual.reasonLength.coerceAtLeast(0))?.takeIf(String::isNotBlank)
        if (!afk.enter(online, manual = true, reason = why)) {
            throw IllegalArgumentException("Mo’Afks didn't let the player go AFK right now")
        }
        // The state is read again after entering, so the answer shows what was actually recorded.
        return change(who, afk.state(who.uuid), changed = true)
    }

    private fun leave(req: Request): AfkChange {
        val (who, online) = online(req)
        val afk = plugin.afk
        // The state is captured before exit so the answer still carries the reason, start time and
        // duration the player had while away.
        val was = afk.state(who.uuid) ?: return AfkChange(who, afk = false, changed = false, reason = null, since = null, seconds = null)
        afk.exit(online, quiet = false)
        return AfkChange(who, afk = false, changed = true, reason = was.reason, since = Instant.ofEpochMilli(was.since), seconds = was.seconds())
    }

    /** Resolves `{player}` to a ref and a live player, or fails with [NoSuchElementException] when they're offline. */
    private fun online(req: Request): Pair<PlayerRef, Player> {
        val who = req[player]
        // An empty name falls back to the UUID, so the message always names someone.
        val online = Bukkit.getPlayer(who.uuid) ?: throw NoSuchElementException("${who.name.ifEmpty { who.uuid.toString() }} isn't online")
        return who to online
    }

    private fun change(who: PlayerRef, state: AfkState?, changed: Boolean): AfkChange =
        AfkChange(who, afk = state != null, changed = changed, reason = state?.reason, since = state?.let { Instant.ofEpochMilli(it.since) }, seconds = state?.seconds())
}

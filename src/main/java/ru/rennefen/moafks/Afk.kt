package ru.rennefen.moafks

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.persistence.PersistentDataType

class Afk(private val plugin: MoAfksPlugin) {

    private val settings get() = plugin.settings
    private val effects get() = plugin.effects
    private val messenger get() = plugin.messenger
    private val stats get() = plugin.stats

    /** uuid -> current session. The map is the source of truth for who is AFK. */
    private val states = ConcurrentHashMap<UUID, AfkState>()

    private class Activity(var at: Long, var yaw: Float, var pitch: Float)
    private val activity = HashMap<UUID, Activity>()

    /** uuid -> last combat time in ms, to gate the in-combat anti-abuse rule. */
    private val combat = HashMap<UUID, Long>()

    private val totalKey = NamespacedKey(plugin, "afk_seconds")
    private val spellsKey = NamespacedKey(plugin, "afk_spells")

    fun afk(): List<Pair<Player, AfkState>> = states.mapNotNull { (id, state) ->
        Bukkit.getPlayer(id)?.let { it to state }
    }

    fun isAfk(player: Player) = states.containsKey(player.uniqueId)

    fun state(id: UUID) = states[id]

    /** The session of a player, or null when they are not AFK or are vanished. */
    fun visibleState(id: UUID) = states[id]?.takeUnless { plugin.vanish.hidden(id) }

    /** Total AFK time of a player, including the session they are in right now. */
    fun totalSeconds(id: UUID): Long =
        (stats[id]?.seconds ?: 0) + (states[id]?.seconds() ?: 0)

    /** All the times a player has been AFK, including the session they are in right now. */
    fun spells(id: UUID): Long = (stats[id]?.spells ?: 0) + if (states[id] != null) 1 else 0

    /**
     * No session counts as neither manual nor auto.
     */
    fun manualSpells(id: UUID): Long = (stats[id]?.manual ?: 0) + if (states[id]?.manual == true) 1 else 0

    fun autoSpells(id: UUID): Long = (stats[id]?.auto ?: 0) + if (states[id]?.manual == false) 1 else 0

    fun known(id: UUID) = stats[id] != null

    fun records(): Map<UUID, AfkRecord> {
        val now = System.currentTimeMillis()
        val all = stats.all().toMutableMap()
        for ((id, state) in states) {
            // Running sessions of vanished players are left out of the totals.
            if (plugin.vanish.hidden(id)) continue
            // Players not in stats yet start from an empty record under their session name.
            val base = all[id] ?: AfkRecord(state.name)
            all[id] = base.copy(
                seconds = base.seconds + state.seconds(now),
                spells = base.spells + 1,
                manual = base.manual + if (state.manual) 1 else 0,
                auto = base.auto + if (state.manual) 0 else 1,
            )
        }
        return all
    }

    /** Counts the time running sessions have spent AFK since they were last counted. */
    fun settle() {
        val now = System.currentTimeMillis()
        // getAndSet hands each stretch of time to usage exactly once, whether settle() or exit()
        // reaches it first.
        states.values.forEach { it.counted.getAndSet(now).let { last -> plugin.usage.afk(now - last) } }
    }

    fun visibleStates() = states.filterKeys { !plugin.vanish.hidden(it) }.toList()

    fun visible(): List<AfkState> = states.filterKeys { !plugin.vanish.hidden(it) }.values.toList()

    fun joined(player: Player) {
        plugin.vanish.check(player)
        touch(player)
        // Old totals live in player data.
        val container = player.persistentDataContainer
        val old = container.getOrDefault(totalKey, PersistentDataType.LONG, 0L)
        val spells = container.getOrDefault(spellsKey, PersistentDataType.LONG, 0L)
        stats.seed(player.uniqueId, player.name, old, spells)
    }

    fun left(player: Player) {
        exit(player, quiet = true)
        // Per-player entries are dropped so the maps don't keep players who left.
        activity.remove(player.uniqueId)
        combat.remove(player.uniqueId)
        plugin.vanish.forget(player.uniqueId)
    }

    /** Any enabled sign of activity pulls a player back. */
    fun active(player: Player, trigger: Trigger) {
        // Disabled triggers do not even reset the idle timer.
        if (!settings.enabled || !trigger.isOn(settings.exitTriggers)) return
        touch(player)
        if (isAfk(player)) {
            plugin.log.debug { "${player.name} is back: ${trigger.name.lowercase()}" }
            exit(player, quiet = false)
        }
    }

    fun looked(player: Player, yaw: Float, pitch: Float) {
        // The first look with no record only records the view; it is not taken as activity.
        val seen = activity[player.uniqueId]
        if (seen == null) {
            touch(player)
            return
        }
        if (Rules.turned(seen.yaw, seen.pitch, yaw, pitch, settings.exitTriggers.lookDegrees)) {
            active(player, Trigger.LOOK)
        }
    }

    fun fought(player: Player) { combat[player.uniqueId] = System.currentTimeMillis() }

    /** Puts a player into AFK, manually or for idling; false when disabled, already AFK or refused. */
    fun enter(player: Player, manual: Boolean, reason: String? = null): Boolean {
        if (!settings.enabled || isAfk(player)) return false

        // Only manual attempts are told why; an idle entry is silently tried again on a later
        // tick.
        refusal(player)?.let { danger ->
            if (manual) {
                messenger.tell(player, danger.message)
                effects.play(player, effects.declined)
            }
            plugin.log.debug { "${player.name} can't go AFK: ${danger.name.lowercase()}" }
            return false
        }

        val state = AfkState(player.name, reason, manual, System.currentTimeMillis(), player.location)
        apply(player, state)
        states[player.uniqueId] = state
        // Resets the look baseline and idle time to the moment of entering.
        touch(player)
        plugin.usage.entered(manual)
        plugin.analytics?.changed(player)
        plugin.log.debug { "${player.name} is AFK: ${if (manual) "manual" else "idle"}${reason?.let { ", $it" } ?: ""}" }

        // Reason falls back to empty, though this is only used when a reason was given.
        val tags = { _: String -> arrayOf<TagResolver>(Placeholder.unparsed("reason", reason ?: "")) }
        when {
            !manual -> {
                messenger.tell(player, Message.AUTO_ENTER)
                messenger.announce(player, Message.AUTO_ENTER_BROADCAST)
            }
            reason == null -> {
                messenger.tell(player, Message.MANUAL_ENTER)
                messenger.announce(player, Message.MANUAL_ENTER_BROADCAST)
            }
            else -> {
                messenger.tell(player, Message.MANUAL_ENTER_REASON, tags)
                messenger.announce(player, Message.MANUAL_ENTER_BROADCAST_REASON, tags)
            }
        }
        effects.play(player, effects.enter)
        return true
    }

    /** When a player may not go AFK, or null when this is fine. */
    fun refusal(player: Player) = Rules.danger(situation(player), settings.antiAbuse)

    fun exit(player: Player, quiet: Boolean) {
        // Does nothing for a player who isn't AFK, so left() and shutdown() can call it freely.
        val state = states.remove(player.uniqueId) ?: return
        restore(player, state)

        val now = System.currentTimeMillis()
        // Measured from the start of the session, unlike the usage count below.
        val seconds = state.seconds(now)
        // Only the time since it was last counted; settle() may have counted the rest.
        plugin.usage.afk(now - state.counted.getAndSet(now))
        addTotal(player, seconds, state.manual)
        plugin.analytics?.changed(player)
        // The time away does not count as inactivity for the auto rule.
        touch(player)
        if (quiet) return

        // Clear fall and freeze damage and move them off anything unsafe.
        if (settings.protection.damage) {
            player.fallDistance = 0f
            player.freezeTicks = 0
            moveToSafety(player)
        }

        // Built per language code, so each reader sees the time in their own language.
        val tags = { code: String -> arrayOf<TagResolver>(messenger.time(code, seconds)) }
        messenger.tell(player, Message.EXIT, tags)
        messenger.announce(player, Message.EXIT_BROADCAST, tags)
        effects.play(player, effects.exit)
    }

    fun tick() {
        if (!settings.enabled) return

        // Players whose vanish state changed get their AFK effects applied again.
        for (player in plugin.vanish.refresh()) {
            // Restore runs before apply so that apply saves the player's real values again, not
            // the AFK ones it set last time; applying twice in a row would store collidable false
            // as the original.
            states[player.uniqueId]?.let {
                restore(player, it)
                apply(player, it)
                plugin.analytics?.changed(player)
            }
        }

        val now = System.currentTimeMillis()
        // Kicks wait until the scan is done, so no player leaves while the online list is being
        // walked.
        val overLimit = mutableListOf<Player>()
        for (player in Bukkit.getOnlinePlayers()) {
            val state = states[player.uniqueId]
            if (state == null) {
                // A player with no activity record is recorded now and counts as just seen, so the
                // idle timer starts from this tick.
                val seen = activity[player.uniqueId]?.at ?: touch(player).let { now }
                // Whole seconds only: 59.9 s idle against a 60 s rule gives 59 and waits for a
                // later tick.
                if (settings.auto.enabled && !player.isDead && (now - seen) / 1000 >= settings.auto.seconds) {
                    enter(player, manual = false)
                }
                continue
            }
            if (!settings.limits.enabled) continue
            // For example, a 600 s limit after 590 s AFK leaves 10; zero or less means over the
            // limit.
            val remaining = settings.limits.seconds - state.seconds(now)
            if (remaining <= 0) {
                overLimit.add(player)
                continue
            }
            val step = settings.limits.warning
            if (!step.enabled) continue
            Rules.warning(remaining, step.seconds, state.warned)?.let { stage ->
                val language = messenger.languageOf(player)
                messenger.render(language, Message.LIMIT_WARNING, player, messenger.time(language, stage))
                    ?.let { player.sendActionBar(it) }
                effects.play(player, effects.warning)
            }
        }

        for (player in overLimit) {
            val reason = messenger.render(messenger.languageOf(player), Message.LIMIT_KICK, player) ?: Component.empty()
            plugin.log.info("${player.name} stayed AFK past the limit; kicking")
            player.kick(reason)
        }
    }

    fun particles() {
        if (!settings.enabled) return
        for ((player, _) in afk()) {
            effects.ring(player, onlyFor = plugin.vanish.hidden(player.uniqueId))
        }
    }

    /** Brings an AFK player out of the void: to where they went AFK, else their respawn or the world spawn. */
    fun rescue(player: Player) {
        val state = states[player.uniqueId] ?: return
        val anchor = state.anchor
        // The anchor is used only in the player's own world and not below its minimum height;
        // otherwise the respawn point, else the world spawn.
        val to = anchor.takeIf { it.world == player.world && it.y >= player.world.minHeight }
            ?: player.respawnLocation ?: player.world.spawnLocation
        // Fall distance built up in the void is cleared before moving them.
        player.fallDistance = 0f
        player.teleportAsync(to).thenAccept { moved ->
            if (moved) {
                // The anchor moves to where they landed, so a later rescue goes there too.
                state.anchor = to
                messenger.tell(player, Message.VOID_RESCUE)
            }
        }
    }

    /** Applies the current settings again to everyone AFK, or ends every session when disabled. */
    fun reapply() {
        // Disabled ends every session instead of applying again.
        if (!settings.enabled) return shutdown()
        for ((id, state) in states) {
            val player = Bukkit.getPlayer(id)
            // An offline player has nothing to restore; the session is just dropped.
            if (player == null) {
                states.remove(id)
                continue
            }
            // Same order as in tick(): undo first, so the saved originals stay the pre-AFK values
            // when the new settings are applied.
            restore(player, state)
            apply(player, state)
        }
    }

    fun shutdown() {
        // A copy of the keys, because exit() removes entries during the loop.
        for (id in states.keys.toList()) {
            val player = Bukkit.getPlayer(id)
            if (player == null) {
                states.remove(id)
                continue
            }
            exit(player, quiet = true)
        }
    }

    fun start() {
        Bukkit.getOnlinePlayers().forEach(::joined)
    }

    private fun touch(player: Player) {
        val loc = player.location
        val seen = activity.getOrPut(player.uniqueId) { Activity(0, loc.yaw, loc.pitch) }
        seen.at = System.currentTimeMillis()
        seen.yaw = loc.yaw
        seen.pitch = loc.pitch
    }

    private fun apply(player: Player, state: AfkState) {
        if (settings.protection.collision) {
            // The original value is saved first so restore() can put it back.
            state.collidable = player.isCollidable
            player.isCollidable = false

            // Other clients can still push the player unless their collision is switched off as well.
            val mechanism = Collision.pick()
            // The mechanism is kept only when it worked, so restore() undoes only what was
            // changed.
            if (mechanism.off(player)) {
                state.clientCollision = mechanism
            } else {
                plugin.log.debug { "${player.name} is in a team Mo’Afks can't change; other players can still push them" }
            }
        }

        // AFK players don't hold up sleeping through the night.
        if (settings.sleepIgnored) {
            state.sleepingIgnored = player.isSleepingIgnored
            player.isSleepingIgnored = true
        }

        // Vanished players get no mark; tick() applies again when their vanish state changes. The
        // flag is read afresh here: announcing reads it too, and tick() never sees a change it took.
        effects.mark?.takeUnless { plugin.vanish.check(player) }?.let { mark ->
            val original = player.playerListName()
            val marked = mark.append(original)
            state.listName = original
            state.marked = marked
            player.playerListName(marked)
        }

        // Mobs already targeting the player lose their target.
        if (settings.protection.mobs) {
            // Half-extents, so the box is 64 by 32 by 64 blocks around the player.
            for (entity in player.getNearbyEntities(TARGET_RANGE, 16.0, TARGET_RANGE)) {
                if (entity !is Mob) continue
                if (entity.target?.uniqueId == player.uniqueId) entity.target = null
            }
        }
    }

    private fun restore(player: Player, state: AfkState) {
        state.collidable?.let { player.isCollidable = it }
        state.clientCollision?.restore(player)
        // Put back only while it is still on; if something else already cleared it, that change is
        // kept.
        state.sleepingIgnored?.let { if (player.isSleepingIgnored) player.isSleepingIgnored = it }
        // Put the list name back only while it still shows the mark.
        state.marked?.let { mark ->
            val current = player.playerListName()
            // Text is compared, not components, so a list name that another source has since
            // changed is left alone.
            if (plainOf(current) == plainOf(mark)) {
                // When the saved name is only the player's plain name, null is passed instead of
                // that component.
                player.playerListName(state.listName.takeUnless { it == Component.text(player.name) })
            }
        }
        state.collidable = null
        state.clientCollision = null
        state.sleepingIgnored = null
        state.listName = null
        state.marked = null
    }

    private fun plainOf(c: Component) =
        PlainTextComponentSerializer.plainText().serialize(c)

    private fun addTotal(player: Player, seconds: Long, manual: Boolean) {
        val container = player.persistentDataContainer
        // Stats that don't know the player yet are seeded from player data first.
        if (stats[player.uniqueId] == null) {
            val old = container.getOrDefault(totalKey, PersistentDataType.LONG, 0L)
            val spells = container.getOrDefault(spellsKey, PersistentDataType.LONG, 0L)
            stats.seed(player.uniqueId, player.name, old, spells)
        }
        val total = stats.add(player.uniqueId, player.name, seconds, manual)
        // Player data is written with the new totals so it matches stats.
        container.set(totalKey, PersistentDataType.LONG, total.seconds)
        container.set(spellsKey, PersistentDataType.LONG, total.spells)
    }

    private fun moveToSafety(player: Player) {
        if (SafeSpot.isSafe(player.location)) return
        val spot = SafeSpot.near(player.location)
        if (spot == null) {
            plugin.log.debug { "${player.name} came back somewhere unsafe, and there's no safe spot nearby" }
            return
        }
        player.teleportAsync(spot).thenAccept { moved ->
            if (moved) messenger.tell(player, Message.MOVED_TO_SAFETY)
        }
    }

    private fun situation(player: Player): Situation {
        val rules = settings.antiAbuse
        // Seconds since the last fight, or null if they never fought.
        val inCombat = combat[player.uniqueId]?.let { (System.currentTimeMillis() - it) / 1000 }

        val targeted = rules.targeted && run {
            player.getNearbyEntities(TARGET_RANGE, 16.0, TARGET_RANGE).any {
                it is Mob && it.target?.uniqueId == player.uniqueId
            }
        }

        return Situation(
            inCombat = inCombat,
            fallDistance = player.fallDistance,
            onGround = player.isOnGround,
            gliding = player.isGliding,
            inVehicle = player.isFlying || player.isInsideVehicle,
            fireTicks = player.fireTicks,
            freezeTicks = player.freezeTicks,
            inWater = player.isInWater,
            inLava = player.isInLava,
            targeted = targeted,
        )
    }

    private companion object {
        // Horizontal range in which mobs targeting a player are looked for.
        const val TARGET_RANGE = 32.0
    }
}

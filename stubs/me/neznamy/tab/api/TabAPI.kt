// Stand-in for TAB's API (a tab list and name tag server plug-in): just what Mo'Afks calls.
package me.neznamy.tab.api

import org.bukkit.Bukkit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A player as TAB knows them. */
class TabPlayer(val uniqueId: UUID, val name: String)

/** Collision rules per player; null means TAB's own default. */
class NameTagManager {
    private val rules = ConcurrentHashMap<UUID, Boolean>()

    fun getCollisionRule(player: TabPlayer): Boolean? = rules[player.uniqueId]

    fun setCollisionRule(player: TabPlayer, rule: Boolean?) {
        if (rule == null) rules.remove(player.uniqueId) else rules[player.uniqueId] = rule
    }
}

class TabAPI private constructor() {
    private val players = ConcurrentHashMap<UUID, TabPlayer>()

    val nameTagManager: NameTagManager? = NameTagManager()

    /** The online player with this UUID, the same object each time; null when not online. */
    fun getPlayer(uuid: UUID): TabPlayer? {
        val online = Bukkit.getPlayer(uuid) ?: return null
        return players.computeIfAbsent(uuid) { TabPlayer(uuid, online.name) }
    }

    companion object {
        private val instance = TabAPI()

        @JvmStatic fun getInstance(): TabAPI = instance
    }
}

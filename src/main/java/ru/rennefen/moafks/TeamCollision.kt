package ru.rennefen.moafks

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.scoreboard.Scoreboard
import org.bukkit.scoreboard.Team

/**
 * Disables collision with other players through one shared team on the main
 * scoreboard.
 */
object TeamCollision : ClientCollision {
    /**
     * A single team is shared by every AFK player. clear() drops it as a whole.
     */
    const val NAME = "moafks_afk"

    // Looked up on every use rather than cached.
    private val scoreboard: Scoreboard get() = Bukkit.getScoreboardManager().mainScoreboard

    override fun off(player: Player): Boolean {
        if (scoreboard.getEntryTeam(player.name) != null) {
            // The player already belongs to a team, and an entry can only be
            // on one, so they are left alone.
            return false
        }

        // Reuses an existing team. The option is set on every call so a team found with another
        // collision rule is brought back to NEVER.
        val team = scoreboard.getTeam(NAME) ?: scoreboard.registerNewTeam(NAME)
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER)
        // Entries are keyed by player name, not by account id.
        team.addEntry(player.name)
        return true
    }

    override fun restore(player: Player) {
        val team = scoreboard.getTeam(NAME) ?: return
        team.removeEntry(player.name)
        // The team is unregistered only once its last entry is gone.
        if (team.entries.isEmpty()) {
            team.unregister()
        }
    }

    /**
     * Unregistering drops every remaining entry at once.
     */
    fun clear() {
        scoreboard.getTeam(NAME)?.unregister()
    }
}

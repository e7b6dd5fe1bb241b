// Stand-in for the Paper server API (org.bukkit.scoreboard): just what Mo'Afks calls.
package org.bukkit.scoreboard

import java.util.EnumMap

class ScoreboardManager {
    val mainScoreboard = Scoreboard()
}

/** Keeps teams; an entry (a player's name) is in one team at most. */
class Scoreboard {
    private val byName = LinkedHashMap<String, Team>()

    @Synchronized fun getTeam(name: String): Team? = byName[name]

    @Synchronized fun registerNewTeam(name: String): Team {
        require(name !in byName) { "Team name '$name' is already in use" }
        return Team(name, this).also { byName[name] = it }
    }

    @Synchronized fun getEntryTeam(entry: String): Team? = byName.values.firstOrNull { it.hasEntry(entry) }

    @Synchronized internal fun drop(team: Team) { byName.remove(team.name) }
}

/**
 * This team keeps only entries and options; Bukkit's team also has a display name, prefix, suffix,
 * color and friendly-fire setting, none of which exist here.
 */
class Team internal constructor(val name: String, private val board: Scoreboard) {
    private val entrySet = LinkedHashSet<String>()
    private val options = EnumMap<Option, OptionStatus>(Option::class.java)
    private var registered = true

    val entries: Set<String> get() = live { entrySet.toSet() }

    fun hasEntry(entry: String) = live { entry in entrySet }

    /** Moves the entry here from any other team. */
    fun addEntry(entry: String) = live {
        board.getEntryTeam(entry)?.takeIf { it !== this }?.removeEntry(entry)
        entrySet.add(entry)
        Unit
    }

    fun removeEntry(entry: String): Boolean = live { entrySet.remove(entry) }
    fun setOption(option: Option, status: OptionStatus) = live { options[option] = status }
    fun getOption(option: Option): OptionStatus = live { options[option] ?: OptionStatus.ALWAYS }

    fun unregister() = live {
        board.drop(this)
        registered = false
    }

    private fun <T> live(block: () -> T): T {
        check(registered) { "Team $name was unregistered" }
        return block()
    }

    enum class Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }
    enum class OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }
}

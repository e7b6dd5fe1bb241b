package ru.rennefen.moafks

import me.neznamy.tab.api.TabAPI
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Switches off collision through TAB's name tag manager, for servers where TAB
 * owns the scoreboard teams. Every call reports whether the change was made.
 */
object TabCollision : ClientCollision {
    val available: Boolean
        get() {
            if (!Bukkit.getPluginManager().isPluginEnabled("TAB")) {
                return false
            }

            // Without a name tag manager TAB does not handle teams at all.
            return try {
                // Catching Throwable rather than Exception means linkage errors from the TAB API
                // also count as unavailable.
                TabAPI.getInstance().nameTagManager != null
            } catch (throwable: Throwable) {
                false
            }
        }

    override fun off(player: Player): Boolean {
        return try {
            val tab = TabAPI.getInstance()
            // A player TAB does not know yet gets no change, and the call reports false.
            val tabPlayer = tab.getPlayer(player.uniqueId) ?: return false
            val nameTags = tab.nameTagManager ?: return false

            // Only claim what we took: a rule that is already set belongs to
            // someone else.
            if (nameTags.getCollisionRule(tabPlayer) != null) {
                false
            } else {
                nameTags.setCollisionRule(tabPlayer, false)
                true
            }
        } catch (throwable: Throwable) {
            false
        }
    }

    override fun restore(player: Player) {
        try {
            val tab = TabAPI.getInstance()
            val tabPlayer = tab.getPlayer(player.uniqueId) ?: return
            val nameTags = tab.nameTagManager ?: return
            // Only a false rule is reset. Null brings back the unset state that off() required
            // before making its change.
            if (nameTags.getCollisionRule(tabPlayer) == false) {
                nameTags.setCollisionRule(tabPlayer, null)
            }
        } catch (throwable: Throwable) {
            // TAB failures leave the collision rule as it is.
        }
    }
}

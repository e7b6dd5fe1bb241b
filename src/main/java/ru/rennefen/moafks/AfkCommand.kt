/*
 * A Paper basic command that toggles the caller's AFK state: a player who is AFK is brought back,
 * and anyone else enters manual AFK with an optional reason taken from the arguments. It requires
 * the moafks.afk permission and offers no suggestions.
 */
package ru.rennefen.moafks

import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.command.brigadier.CommandSourceStack
import org.bukkit.entity.Player

@Suppress("UnstableApiUsage")
class AfkCommand(private val plugin: MoAfksPlugin) : BasicCommand {
    override fun permission(): String = PERMISSION

    override fun execute(source: CommandSourceStack, args: Array<String>) {
        // The executor is preferred over the sender, so running the command as another player
        // targets that player; a console without a player executor gets PLAYERS_ONLY.
        val player = source.executor as? Player ?: source.sender as? Player ?: run {
            plugin.messenger.send(source.sender, Message.PLAYERS_ONLY)
            return
        }

        // Leaving AFK is checked first, so it still works while manual AFK is disabled.
        if (plugin.afk.isAfk(player)) {
            plugin.afk.exit(player, quiet = false)
            return
        }
        if (!plugin.settings.manual.enabled) {
            plugin.messenger.send(player, Message.MANUAL_DISABLED)
            return
        }
        // Arguments are joined with spaces, trimmed and cut to reasonLength, with a negative
        // length treated as 0; for example, "brb" "food" with length 5 gives "brb f", and a blank
        // result becomes null.
        val reason = args.joinToString(" ").trim()
            .take(plugin.settings.manual.reasonLength.coerceAtLeast(0))
            .ifBlank { null }
        plugin.afk.enter(player, manual = true, reason = reason)
    }

    override fun suggest(source: CommandSourceStack, args: Array<String>): Collection<String> = emptyList()

    companion object {
        const val PERMISSION = "moafks.afk"
    }
}

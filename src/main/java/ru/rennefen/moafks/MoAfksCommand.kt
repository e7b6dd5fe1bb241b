/*
 * Handles the /moafks command. execute lowercases the first argument and sends everyone without
 * the admin or legacy permission, and anyone typing language, into the per-player language flow;
 * admins can also use reload, list and locale. suggest offers tab completions using the same
 * permission check. All replies go through the plugin's messenger with named placeholders. The
 * language list renders each code as a clickable entry that runs the language subcommand again.
 */
package ru.rennefen.moafks

import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.command.brigadier.CommandSourceStack
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * One command, `/moafks`.
 *
 * `language …` is open to everyone — a player picks their language. `reload`,
 * `list` and `locale` are operator tools and need the permission; they also
 * accept the older `moafks.reload` permission.
 */
@Suppress("UnstableApiUsage")
internal class MoAfksCommand(private val plugin: MoAfksPlugin) : BasicCommand {
    private companion object {
        const val ADMIN = "moafks.admin"

        /** Older permission, still honoured. */
        const val LEGACY = "moafks.reload"
    }

    /**
     * True if the sender holds either permission. Both execute and suggest call it, so the
     * completions offered match what execute accepts.
     */
    private fun admin(sender: CommandSender) =
        sender.hasPermission(ADMIN) || sender.hasPermission(LEGACY)

    override fun execute(source: CommandSourceStack, args: Array<String>) {
        val sender = source.sender
        val messenger = plugin.messenger
        val sub = args.firstOrNull()?.lowercase()

        // A sender without the permission always lands here, whatever they typed. For example,
        // /moafks reload from such a player shows the language list instead of reloading.
        if (sub == "language" || !admin(sender)) {
            // Only a player has a language to set.
            val player = source.executor as? Player ?: sender as? Player
                ?: return messenger.send(sender, Message.PLAYERS_ONLY)

            // takeIf drops the second argument unless the subcommand really is language, so
            // /moafks reload fr from a non-admin lists languages rather than setting fr.
            return language(player, args.getOrNull(1).takeIf { sub == "language" })
        }

        // Only admins reach this point. A missing or unrecognised first argument falls through to
        // the usage message.
        when (sub) {
            "reload" -> messenger.send(sender, if (plugin.reload()) Message.RELOADED else Message.RELOAD_FAILED)

            "list" -> list(sender)

            "locale" -> {
                // Diagnostics: which language is this player on, and what
                // their country and client locale say.
                val target = (if (args.size > 1) Bukkit.getPlayerExact(args[1]) else sender as? Player)
                    ?: return messenger.send(sender, Message.PLAYER_NOT_FOUND, unparsed("player", args.getOrNull(1) ?: "?"))

                // Country falls back to "?" when the sessions have no value for the target.
                messenger.send(
                    sender, Message.LOCALE_INFO,
                    unparsed("player", target.name),
                    unparsed("language", messenger.languageOf(target)),
                    unparsed("country", plugin.sessions.country(target) ?: "?"),
                    unparsed("client", target.locale().toString()),
                )
            }

            else -> messenger.send(sender, Message.USAGE)
        }
    }

    // -- /moafks language ----------------------------------------------------

    private fun language(player: Player, typed: String?) {
        val messenger = plugin.messenger

        // With no argument, the reply names the current language and lists them all. The chosen
        // variant is used only when messenger.chosen holds an explicit choice for the player.
        if (typed == null) {
            val chosen = messenger.chosen(player) != null
            val code = messenger.languageOf(player)
            val message = if (chosen) Message.LANGUAGE_LIST_CHOSEN else Message.LANGUAGE_LIST_AUTO

            return messenger.send(
                player, message,
                unparsed("language", Languages.name(code)),
                languages(code),
            )
        }

        // Following the client again.
        if (typed.equals("auto", ignoreCase = true)) {
            // Choosing null clears the stored choice, so the reply names whatever languageOf
            // returns once nothing is chosen.
            messenger.choose(player, null)
            messenger.counted(player)

            return messenger.send(
                player, Message.LANGUAGE_AUTO,
                unparsed("language", Languages.name(messenger.languageOf(player))),
            )
        }

        // Input the resolver cannot match is echoed back along with the list, rendered in the
        // player's current language.
        val code = plugin.resolver.match(typed) ?: return messenger.send(
            player, Message.LANGUAGE_UNKNOWN,
            unparsed("code", typed),
            languages(messenger.languageOf(player)),
        )

        messenger.choose(player, code)
        messenger.counted(player)

        messenger.send(player, Message.LANGUAGE_SET, unparsed("language", Languages.name(code)))
    }

    /** The list of codes, each one clicking through to set it. */
    private fun languages(current: String): TagResolver {
        val messenger = plugin.messenger

        // Every entry is rendered in the current language, and the current code gets its own entry
        // message. Entries whose render returns null are left out rather than shown blank.
        val entries = plugin.languages.ordered().mapNotNull { code ->
            val message = if (code == current) Message.LANGUAGE_ENTRY_CURRENT else Message.LANGUAGE_ENTRY

            messenger.render(
                current, message,
                unparsed("name", Languages.name(code)),
                unparsed("code", code),
            )?.clickEvent(ClickEvent.runCommand("/moafks language $code"))
        }

        // The entries are joined with commas and exposed as the "languages" component placeholder.
        return Placeholder.component("languages", Component.join(JoinConfiguration.commas(true), entries))
    }

    // -- /moafks list ----------------------------------------------------------

    private fun list(sender: CommandSender) {
        val messenger = plugin.messenger
        // Players are sorted by since in ascending order, so the one with the smallest since value
        // is listed first.
        val afk = plugin.afk.afk().sortedBy { it.second.since }

        if (afk.isEmpty()) return messenger.send(sender, Message.LIST_EMPTY)

        val code = messenger.languageOf(sender)

        val players = afk.mapNotNull { (player, state) ->
            messenger.render(
                code, Message.LIST_ENTRY, player,
                messenger.time(code, state.seconds()),
                unparsed("reason", state.reason ?: ""),
            )
        }

        // The count comes from the full AFK list, not from the rendered entries.
        messenger.send(
            sender, Message.LIST,
            unparsed("count", afk.size.toString()),
            Placeholder.component("players", Component.join(JoinConfiguration.commas(true), players)),
        )
    }

    override fun suggest(source: CommandSourceStack, args: Array<String>): Collection<String> {
        val sender = source.sender
        val admin = admin(sender)

        return when {
            // This covers the first word being typed. With no arguments the prefix is empty, so
            // every allowed subcommand is offered.
            args.isEmpty() || args.size == 1 -> {
                val subs = if (admin) listOf("language", "reload", "list", "locale") else listOf("language")
                subs.filter { it.startsWith(args.firstOrNull() ?: "", true) }
            }

            // Language completions need no permission and add "auto" after the ordered codes.
            args.size == 2 && args[0].equals("language", true) ->
                (plugin.languages.ordered() + "auto").filter { it.startsWith(args[1], true) }

            // Online player names are offered only to admins, matching the locale diagnostics.
            args.size == 2 && admin && args[0].equals("locale", true) ->
                Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(args[1], true) }

            else -> emptyList()
        }
    }
}

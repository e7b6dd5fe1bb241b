package ru.rennefen.moafks

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.persistence.PersistentDataType

/**
 * Renders localized messages and sends them to players and the console.
 */
class Messenger(private val plugin: MoAfksPlugin) {
    /** Where a player's chosen locale lives. */
    private val choiceKey by lazy { NamespacedKey(plugin, "language") }

    /** The language code messages for [sender] are rendered in. */
    fun languageOf(sender: CommandSender): String =
        (sender as? Player)?.pick()?.code ?: plugin.resolver.default

    /** Records the player's resolved language and where it came from. */
    fun counted(player: Player) = player.pick().let {
        plugin.usage.language(it.code, it.source)
    }

    /** Resolves the player's language from their country, client locale
     * and explicit choice. */
    private fun Player.pick(): LocaleResolver.Pick = plugin.resolver.pick(
        plugin.sessions.country(this), locale(), chosen(this),
    )

    /** The player's explicit choice, if it names a known language. */
    fun chosen(player: Player): String? = player.persistentDataContainer
        .get(choiceKey, PersistentDataType.STRING)
        ?.takeIf(plugin.languages::has)

    /** Stores (or clears) the player's explicit choice. */
    fun choose(player: Player, code: String?) {
        val data = player.persistentDataContainer
        // A null code removes the key, so chosen returns null afterwards.
        if (code == null) data.remove(choiceKey)
        else data.set(choiceKey, PersistentDataType.STRING, code)
    }

    /** Renders [message] in [code] with [resolvers] available, null
     * when [code] holds no version of it. */
    fun render(code: String, message: Message, vararg resolvers: TagResolver): Component? =
        plugin.languages.render(code, message, *resolvers)

    /**
     * Renders [message] in [code] with [resolvers] plus the placeholders that
     * describe [subject] — its name, display name and placeholder values —
     * so a message mentioning `<player>` names the player it is about,
     * not its recipient. Null when [code] holds no version.
     */
    fun render(
        code: String,
        message: Message,
        subject: Player,
        vararg resolvers: TagResolver,
    ): Component? = plugin.languages.render(
        code, message, subject, *about(subject), *resolvers
    )

    /** Sends [message] to one sender. */
    fun send(to: CommandSender, message: Message, vararg resolvers: TagResolver) {
        // When the sender's language lacks the message, render returns null and nothing is sent.
        render(languageOf(to), message, *resolvers)?.let(to::sendMessage)
    }

    /**
     * Messages [subject] in their own language, rendering with
     * resolvers derived from their language code.
     */
    fun tell(
        subject: Player, message: Message,
        extra: (String) -> Array<TagResolver> = { emptyArray() },
    ) {
        val code = languageOf(subject)
        // extra gets the subject's own code, so its resolvers render in the same language as the
        // message.
        render(code, message, subject, *extra(code))?.let(subject::sendMessage)
    }

    /** Sends a message about [subject] to everyone else online (unless
     * [subject] is vanished) and to the console. */
    fun announce(
        subject: Player, message: Message,
        extra: (String) -> Array<TagResolver> = { emptyArray() },
    ) {
        // Vanish is checked once, before the loop; a vanished subject's announcement reaches no
        // player but still goes to the console.
        val hidden = plugin.vanish.check(subject)
        Bukkit.getOnlinePlayers().forEach { reader ->
            if (!hidden && reader.uniqueId != subject.uniqueId) {
                val code = languageOf(reader)
                // extra runs per reader with that reader's code, so each player's placeholders
                // match their own language.
                render(code, message, subject, *extra(code))?.let(
                    reader::sendMessage,
                )
            }
        }
        val code = plugin.resolver.default // console reads default fallback
        render(
            code, message, subject, *extra(code)
        )?.let(Bukkit.getConsoleSender()::sendMessage)
    }

    /** A `<time>` placeholder carrying [seconds] spelled out in
     * [code]'s duration units, or plain seconds when [code] has none. */
    fun time(code: String, seconds: Long): TagResolver {
        val (message, values) = Rules.duration(seconds)
        // Unparsed placeholders insert the values as literal text, so tags inside them are not
        // interpreted.
        val singles = values.map { (k, v) -> Placeholder.unparsed(k, v) }.toTypedArray()
        // A language without the duration message falls back to plain seconds; 90 gives "90s".
        val component = render(code, message, *singles) ?: Component.text("${seconds}s")
        return Placeholder.component("time", component)
    }

    /** Substitutions describing [subject]: name, display name and
     * placeholder resolvers. */
    fun about(subject: Player): Array<TagResolver> = arrayOf(
        Placeholder.unparsed("player", subject.name),
        Placeholder.component("display_name", subject.displayName()),
        Placeholders.resolver(subject),
        AdventurePlaceholders.resolver(),
    )
}

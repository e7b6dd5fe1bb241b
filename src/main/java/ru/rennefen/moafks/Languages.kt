package ru.rennefen.moafks

import net.kyori.adventure.pointer.Pointered
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

/**
 * The loaded message catalogues, by language code, and the [default] one that fills in a
 * [Message] missing from a player's language.
 *
 * One MiniMessage instance is reused to deserialise every message.
 */
class Languages(private val texts: Map<String, Map<String, String>>, val default: String) {

    private val mini = MiniMessage.miniMessage()

    /**
     * True only for a loaded catalogue, even though text() can still answer for other codes
     * through the fallbacks.
     */
    fun has(code: String) = code in texts

    /**
     * ordered() sorts these: {de, fr, en, it} gives en, de, fr, it. Unbundled codes all have index
     * -1, so they tie and sort alphabetically.
     */
    val codes: Set<String> get() = texts.keys

    /**
     * The bundled languages first, in their listed order, and any others after them alphabetically.
     */
    fun ordered(): List<String> = codes.sortedWith(
        compareBy<String>(
            { it !in BUNDLED },
            { BUNDLED.indexOf(it) },
            { it }
        )
    )

    /**
     * [message]'s text in [code], else the default's one, else the [FALLBACK] one.
     */
    fun text(code: String, message: Message): String? =
        texts[code]?.get(message.key)
            ?: texts[default]?.get(message.key)
            ?: texts[FALLBACK]?.get(message.key)

    /**
     * The explicit null picks the overload below, which deserialises without a pointered target.
     */
    fun render(code: String, message: Message, vararg resolvers: TagResolver): Component? =
        render(code, message, null, *resolvers)

    /**
     * Renders [message] in [code] with MiniMessage, or null when its text is missing or blank.
     * [target], when set, is passed to MiniMessage as the pointered target.
     */
    fun render(
        code: String,
        message: Message,
        target: Pointered?,
        vararg resolvers: TagResolver
    ): Component? = text(code, message)
        ?.takeIf { it.isNotBlank() }
        ?.let { if (target == null) mini.deserialize(it, *resolvers) else mini.deserialize(it, target, *resolvers) }

    companion object {
        /** The language used when neither the requested one nor the default has a text. */
        const val FALLBACK = "en"

        /** The bundled catalogues, in their listed order. */
        val BUNDLED = listOf("en", "ru", "es", "pt", "de")

        /** How a language names itself in its own tongue. Unknown codes name themselves. */
        fun name(code: String): String = NAMES[code] ?: code

        /**
         * Codes not listed here, such as "fr", are shown by name() as the code itself.
         */
        private val NAMES = mapOf(
            "en" to "English",
            "ru" to "Русский",
            "es" to "Español",
            "pt" to "Português",
            "de" to "Deutsch"
        )
    }
}

/*
 * Checks the message catalogues and how a reader's language is chosen. Every bundled yml must hold
 * exactly the Message keys, and a broadcast is rendered separately for each reader. LocaleResolver
 * is also built directly from a Languages map, with no plug-in running, to pin down the order of
 * its sources.
 */
package ru.rennefen.moafks

import java.io.File
import java.util.Locale
import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import ru.rennefen.moafks.LocaleResolver.Pick
import ru.rennefen.moafks.Usage.Source.*

class LanguageTest : PluginTest() {
    @Test
    fun `every bundled catalogue has every message`() {
        start()
        for (code in Languages.BUNDLED) {
            // A key is the text before the first colon on each line not starting with #, so every
            // such line has to be a key line.
            val keys = File(dir, "MoAfks/lang/$code.yml").readLines().filter { !it.startsWith("#") }.map { it.substringBefore(':') }
            assertEquals(Message.entries.map { it.key }.toSet(), keys.toSet(), code)
        }
    }

    @Test
    fun `a broadcast reaches each reader in theirs, an admin's catalogue too, the console in the default`() {
        File(dir, "MoAfks/lang").mkdirs()
        File(dir, "MoAfks/lang/fr.yml").writeText("manual_enter_broadcast_reason: \"<player> est AFK : <reason>\"")
        start("language: de")
        // Cid's fr comes only from the custom fr.yml written above. Dan's ja has no catalogue, so
        // Dan gets the default de, like the console.
        listOf("Alex" to "ru_RU", "Bea" to "es_ES", "Cid" to "fr_FR", "Dan" to "ja_JP").forEach { Host.join(it.first, it.second) }
        Host.line("Alex: /afk brb")
        saw("[Alex] Теперь ты AFK: brb", "[Bea] Alex ahora está AFK: brb", "[Cid] Alex est AFK : brb",
            "[Dan] Alex ist jetzt AFK: brb", "[console] Alex ist jetzt AFK: brb")
    }

    @Test
    fun `the resolver takes the choice, the country, the client, the default, each only when loaded`() {
        val resolver = LocaleResolver(Languages(listOf("en", "ru", "de").associateWith { emptyMap() }, "de"))
        // An explicit choice that is loaded wins over both the country and the client.
        assertEquals(Pick("ru", CHOICE), resolver.pick("DE", Locale.ENGLISH, "ru"))
        // The choice pt is not loaded, so the country, given here in lower case, decides and picks
        // de.
        assertEquals(Pick("de", IP), resolver.pick("at", Locale.ENGLISH, "pt"))
        // The country BR gives no loaded language here, so the client's language, en, is used.
        assertEquals(Pick("en", CLIENT), resolver.pick("BR", Locale.UK, null))
        assertEquals(Pick("de", DEFAULT), resolver.pick(null, Locale.JAPAN, null))
        // A default language that is not loaded falls back to en.
        assertEquals("en", LocaleResolver(Languages(mapOf("en" to emptyMap()), "xx")).default)
        // match accepts a language's own name in any case, as well as its code; an unloaded code
        // gives null.
        assertEquals("ru", resolver.match("РУССКИЙ"))
        assertEquals("de", resolver.match("DE"))
        assertNull(resolver.match("pt"))
    }
}

/*
 * Drives /moafks through Host chat lines and checks the replies: a player's language commands, the
 * admin list, locale, reload and usage replies, and tab completion by permission. codes is the
 * list of languages that every language reply ends with, in catalogue order.
 */
package ru.rennefen.moafks

import java.io.File
import org.bukkit.craftbukkit.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class MoAfksCommandTest : PluginTest() {
    private val codes = "English (en), Русский (ru), Español (es), Português (pt), Deutsch (de)"

    @Test
    fun `a player lists, sets, keeps and resets their language`() {
        start()
        Host.join("Alex", "ru_RU")
        // Without the reload permission, Alex's reload is answered with the language status, in
        // Russian taken from the client locale.
        Host.line("Alex: /moafks reload")
        saw("[Alex] Твой язык — Русский, как в настройках игры. Выбери любой: $codes")
        Host.line("Alex: /moafks language es")
        // Alex rejoins with the same ru_RU client, which shows that the choice of es lasts across
        // sessions.
        Host.quit("Alex")
        Host.join("Alex", "ru_RU")
        Host.line("Alex: /moafks language")
        Host.line("Alex: /moafks language xx")
        saw("[Alex] Ahora los mensajes están en Español.", "[Alex] Tu idioma es Español, elegido por ti. Elige uno: $codes",
            "[Alex] No existe el idioma xx. Elige uno: $codes")
        // auto drops the choice, so messages go back to the client's language, Russian.
        Host.line("Alex: /moafks language auto")
        saw("[Alex] Сообщения снова на языке игры: Русский.")
    }

    @Test
    fun `an admin lists who is AFK, looks up locales, reloads and gets the usage`() {
        start()
        val bea = Host.join("Bea", "en_GB")
        // The reload grant alone is enough for list, locale and the usage reply as well.
        bea.grants["moafks.reload"] = true
        Host.join("Alex", "de_DE")
        Host.join("Cid")
        Host.line("Bea: /moafks list")
        saw("[Bea] Nobody is AFK.")
        Host.line("Cid: /afk")
        // The pause puts Cid's spell before Alex's, so Cid is listed first.
        Thread.sleep(20)
        Host.line("Alex: /afk brb")
        Host.line("Bea: /moafks list")
        Host.line("Bea: /moafks locale Alex")
        Host.line("Bea: /moafks locale Zed")
        Host.line("Bea: /moafks what")
        // Alex's country shows ? because no GeoIP database was downloaded in this run.
        saw("[Bea] AFK now (2): Cid 0s , Alex 0s brb", "[Bea] Alex: language de, country ?, client de_DE",
            "[Bea] No player named Zed is online.", "[Bea] Usage: /moafks reload | list | locale [player] | language [code|auto]")
        File(dir, "MoAfks/config.yml").writeText("language: ru")
        Host.line("Bea: /moafks reload")
        val settings = plugin.settings
        assertEquals("ru", settings.language)
        // Broken YAML makes the reload fail, and the same Settings object stays in place.
        File(dir, "MoAfks/config.yml").writeText("language: [")
        Host.line("Bea: /moafks reload")
        assertSame(settings, plugin.settings)
        saw("[Bea] Mo'Afks reloaded.", "[Bea] The config or a catalogue has an error; the old settings stay. See the console.")
    }

    @Test
    fun `tab completion offers subcommands, languages and online names`() {
        start()
        val alex = Host.join("Alex")
        Host.join("Bea")
        // Without admin rights only language is offered.
        assertEquals(listOf("language"), Host.complete(alex, "moafks "))
        assertEquals(listOf("en", "ru", "es", "pt", "de", "auto"), Host.complete(alex, "moafks language "))
        assertEquals(listOf<String>(), Host.complete(alex, "moafks locale "))
        alex.grants["moafks.admin"] = true
        // The capital L matches the lower-case subcommands, so matching ignores case.
        assertEquals(listOf("language", "list", "locale"), Host.complete(alex, "moafks L"))
        // The lower-case b matches Bea, so player names also match in any case.
        assertEquals(listOf("Bea"), Host.complete(alex, "moafks locale b"))
    }
}

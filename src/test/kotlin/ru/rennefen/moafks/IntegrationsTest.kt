/*
 * Covers the optional hooks into Plan, MiniPlaceholders, PlaceholderAPI, Allay and WorldAPI, each
 * one switched on by naming its plug-in in start's enabled list. Tests change state through Host
 * chat lines and ticks, then read it back through each hook: Plan's extension getters and recorded
 * callers, tags in catalogue messages, Allay tools looked up in Tools, and WorldAPI routes called
 * through Routes.call. catalogue writes a custom en.yml before start, so one message shows the
 * tags under test. idled adds AFK statistics straight to stats, without waiting for real idling.
 */
package ru.rennefen.moafks

import chat.allay.expansion.ToolException
import chat.allay.expansion.v2.Call
import chat.allay.expansion.v2.Tools
import com.djrapitops.plan.extension.Caller
import com.djrapitops.plan.extension.ExtensionService
import com.djrapitops.plan.extension.NotReadyException
import com.rennefen.worldapi.expansion.v2.Permission
import com.rennefen.worldapi.expansion.v2.Reply
import com.rennefen.worldapi.expansion.v2.Routes
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import me.clip.placeholderapi.PlaceholderAPI
import org.bukkit.craftbukkit.Host
import org.bukkit.entity.Player
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IntegrationsTest : PluginTest() {
    /**
     * Called before start in each test, so the custom catalogue is in place when the plug-in
     * loads. It creates the lang folder if it is missing.
     */
    private fun catalogue(text: String) = File(dir, "MoAfks/lang").run { mkdirs(); File(this, "en.yml").writeText(text) }

    /**
     * Records one finished spell of the given seconds straight into stats. With false the spell
     * counts as automatic, which is why Alex later shows one manual and one auto spell.
     */
    private fun idled(name: String, seconds: Long) = plugin.stats.add(Host.idOf(name), name, seconds, false)

    @Test
    fun `Plan gets the values, an update on each change, and is let go on disable`() {
        start("", "Plan")
        val plan = ExtensionService.getInstance()
        val ext = plan.registered.single() as PlanExtension
        val id = Host.join("Alex").uniqueId
        idled("Alex", 90)
        Host.line("Alex: /afk brb")
        assertTrue(ext.afk(id))
        assertEquals("brb", ext.reason(id))
        // Times come back in milliseconds: the 90 seconds from idled give 90000. The /afk spell
        // still running adds nothing yet.
        assertEquals(listOf(90000L, 2, 1, 1), listOf(ext.time(id), ext.spells(id), ext.manualSpells(id), ext.autoSpells(id)))
        assertEquals(listOf(1L, 90000, 2), listOf(ext.afkNow(), ext.serverTime(), ext.serverSpells()))
        assertEquals(listOf("Alex", "brb"), ext.afkPlayers().rows.single().let { listOf(it[0], it[2]) })
        Host.line("Alex: /afk")
        assertFalse(ext.afk(id))
        // Once the player is back, reason has no value and throws NotReadyException; time does the
        // same for a UUID the plug-in never saw.
        assertThrows<NotReadyException> { ext.reason(id) }
        assertThrows<NotReadyException> { ext.time(UUID.randomUUID()) }
        // Plan is asked to update Alex twice: once on entering AFK and once on leaving it.
        assertEquals(List(2) { Caller.Update(id, "Alex") }, plan.callers[ext]!!.calls)
        // Stopping the server disables the plug-in, which must unregister the extension.
        Host.stop()
        assertTrue(plan.registered.isEmpty())
    }

    @Test
    fun `without their plug-ins, no integration starts`() {
        start()
        assertTrue(ExtensionService.getInstance().registered.isEmpty())
        assertNull(Tools["afk"])
        // With WorldAPI absent the route does not exist, so the call answers 404.
        assertEquals(404, Routes.call("GET", "moafks/stats").status)
    }

    @Test
    fun `MiniPlaceholders' tags show in messages, about their subject`() {
        // <papi:x> stays literal because PlaceholderAPI is not enabled in this test.
        catalogue("manual_enter_reason: \"<moafks_tag><moafks_afk> <moafks_reason> <moafks_afk_time> <moafks_afk_total> <papi:x>\"")
        start("", "MiniPlaceholders")
        Host.join("Alex")
        idled("Alex", 90)
        Host.line("Alex: /afk brb")
        // afk_time is 0 for the spell just started, while afk_total shows the 90 seconds recorded
        // by idled.
        saw("[Alex] [AFK] true brb 0 90 <papi:x>")
    }

    @Test
    fun `PlaceholderAPI's tag shows the placeholder for the player a message is about`() {
        catalogue("manual_enter_broadcast_reason: \"<papi:x> <moafks_afk>\"")
        // The placeholder prints the name of the player it is given, so the output shows which
        // player it was resolved for.
        PlaceholderAPI.register("x") { "${it?.name}!" }
        start("", "PlaceholderAPI")
        Host.join("Alex")
        Host.join("Bea")
        Host.line("Alex: /afk brb")
        // Bea reads Alex's name, so the tag is resolved for Alex, the subject of the message, not
        // for the reader. <moafks_afk> stays literal because MiniPlaceholders is not enabled.
        saw("[Bea] Alex! <moafks_afk>")
        // Removed by hand, since the registration is not undone by stopping the plug-in.
        PlaceholderAPI.unregister("x")
    }

    @Test
    fun `Allay's afk lists the longest first, reasons left out in public, and afk_rules`() {
        // reason_length 5 cuts reasons, and the limits set a 60-second kick. The warnings, listed
        // here as 10 then 30, come back ordered 30 then 10.
        start("manual: {reason_length: 5}\nlimits: {enabled: true, seconds: 60, warning: {seconds: [10, 30]}}", "Allay")
        Host.join("Alex")
        Host.join("Bea")
        Host.line("Bea: /afk brb")
        // The pause gives Bea the earlier start, so hers is the longer spell and she is listed
        // first.
        Thread.sleep(5)
        Host.line("Alex: /afk")
        val who = Tools["afk"]!!(Call()) as AfkWho
        assertEquals(listOf("Bea" to "brb", "Alex" to null), who.players.map { it.player.name to it.reasonInTheirWords })
        // A public call hides every reason and sets reasonsHidden.
        val heard = Tools["afk"]!!(Call(isPublic = true)) as AfkWho
        assertEquals(listOf(null, null), heard.players.map { it.reasonInTheirWords })
        assertTrue(heard.reasonsHidden)
        val rules = Tools["afk_rules"]!!(Call(isPublic = true)) as AfkRules
        // autoInSeconds is 300 although the config sets nothing for it, so that value is the
        // default.
        assertEquals(listOf(5, 300, 60), listOf(rules.reasonLength, rules.autoInSeconds, rules.kickInSeconds))
        assertEquals(listOf(30, 10), rules.warningsSeconds)
        assertEquals("2.3.0", AfksTools.version())
        assertTrue("go_afk" in AfksTools.prompt())
    }

    /**
     * go_afk returns a CompletionStage. It is turned into a CompletableFuture so the test can
     * block on it after ticking.
     */
    private fun goAfk(player: Player) =
        (Tools["go_afk"]!!(Call(asker = player, args = mapOf("reason" to "gone fishing"))) as CompletionStage<*>).toCompletableFuture()

    @Test
    fun `Allay's go_afk puts the asker into AFK on the main thread, with the reason cut`() {
        start("manual: {reason_length: 5}", "Allay")
        val alex = Host.join("Alex")
        val answer = goAfk(alex)
        // The player is not AFK yet: the change waits for the next Host.tick, which runs the
        // queued main-thread work.
        assertFalse(plugin.afk.isAfk(alex))
        Host.tick()
        // "gone fishing" is cut to its first 5 characters, "gone ", and the trailing space is
        // kept.
        assertEquals(false to "gone ", (answer.get() as WentAfk).let { it.alreadyAfk to it.reason })
        assertEquals("gone ", plugin.afk.state(alex.uniqueId)?.reason)
        val again = goAfk(alex)
        Host.tick()
        // A second call for a player who is already AFK succeeds with alreadyAfk set, rather than
        // failing.
        assertTrue((again.get() as WentAfk).alreadyAfk)
    }

    @Test
    fun `Allay's go_afk refuses in danger, for an asker gone, with afk off or the plug-in off`() {
        start("", "Allay")
        val alex = Host.join("Alex")
        // Positive fireTicks means the player is burning, which the danger rules refuse.
        alex.fireTicks = 100
        val burning = goAfk(alex)
        // Bea's request is queued, then she quits before the tick runs it, so it fails with the
        // "left" message.
        val gone = goAfk(Host.join("Bea"))
        Host.quit("Bea")
        Host.tick()
        // The future wraps the tool's ToolException in an ExecutionException, so the cause is
        // unwrapped here.
        fun failed(f: Future<*>) = assertThrows<ExecutionException> { f.get() }.cause as ToolException
        assertEquals(Rules.refusal(Danger.BURNING, plugin.settings.antiAbuse), failed(burning).message)
        assertEquals("the asker left the server", failed(gone).message)
        // In both cases the tool throws straight away at the call, with no future and no tick.
        // Each pass replaces the whole config file and reloads it.
        for ((config, why) in listOf("manual: {enabled: false}" to "this server turned /afk off", "enabled: false" to "Mo’Afks is turned off")) {
            File(dir, "MoAfks/config.yml").writeText(config)
            assertTrue(plugin.reload())
            assertTrue(why in assertThrows<ToolException> { goAfk(alex) }.message!!)
        }
    }

    /**
     * Returns only the reply's value; where the status matters, the tests call Routes.call
     * directly.
     */
    private fun get(path: String, vararg query: Pair<String, String>) = Routes.call("GET", "moafks/$path", mapOf(*query)).value

    @Test
    fun `WorldAPI serves stats, who is AFK, players and leaderboards`() {
        start("", "WorldAPI")
        Host.join("Alex")
        Host.join("Bea")
        idled("Bea", 90)
        Host.line("Alex: /afk brb")
        // Two entries in total: one manual from /afk and one auto from idled. The 90 seconds give
        // 1 whole minute, and known counts both players.
        assertEquals(AfkTotals(afk = 1, known = 2, entries = 2, manual = 1, auto = 1, seconds = 90, minutes = 1), get("stats"))
        assertEquals(listOf("Alex" to "brb"), (get("afk") as List<*>).map { (it as AfkNow).name to it.reason })
        val alex = get("players/Alex") as AfkPlayer
        // Alex ranks 2 because Bea has the 90 seconds and Alex has none yet.
        assertEquals(listOf(true, 2, 1L), listOf(alex.afk, alex.rank, alex.entries))
        assertEquals(404, Routes.call("GET", "moafks/players/${UUID.randomUUID()}").status)
        assertEquals(1, (get("leaderboards/entries", "limit" to "1") as AfkLeaderboard).entries.size)
        // limit 0 still returns a list: Bea's single place with 90 seconds. Alex, who has no time
        // yet, is not on it.
        val time = get("leaderboards/time", "limit" to "0") as AfkLeaderboard
        assertEquals(listOf(AfkPlace(1, time.entries[0].player, 90)), time.entries)
        // An unknown board name answers 400, not 404.
        assertEquals(400, Routes.call("GET", "moafks/leaderboards/nope").status)
    }

    @Test
    fun `WorldAPI's actions put a player into AFK and out, with permission, not in danger, online only`() {
        start("manual: {reason_length: 4}", "WorldAPI")
        val alex = Host.join("Alex")
        // The default grant holds PLAYERS_MODERATE; the first call passes an empty set and must
        // get 403.
        fun act(method: String, who: String = "Alex", granted: Set<Permission> = setOf(Permission.PLAYERS_MODERATE)) =
            Routes.call(method, "moafks/players/$who/afk", mapOf("reason" to "  gone fishing"), granted)
        assertEquals(403, act("POST", granted = emptySet()).status)
        alex.fireTicks = 100
        assertEquals(Reply(400, message = Rules.refusal(Danger.BURNING, plugin.settings.antiAbuse)), act("POST"))
        alex.fireTicks = 0
        // The leading spaces are trimmed before the cut to 4, which is why the reason is "gone"
        // and not "  go".
        assertEquals(listOf(true, true, "gone"), (act("POST").value as AfkChange).let { listOf(it.afk, it.changed, it.reason) })
        // A repeat POST keeps the player AFK and reports changed as false.
        assertFalse((act("POST").value as AfkChange).changed)
        assertEquals(listOf(false, true, "gone"), (act("DELETE").value as AfkChange).let { listOf(it.afk, it.changed, it.reason) })
        saw("[Alex] You are back after 0s.")
        assertFalse((act("DELETE").value as AfkChange).changed)
        // Bea never joined, so both her name and her UUID answer 404: the actions reach online
        // players only.
        assertEquals(404, act("POST", "Bea").status)
        assertEquals(404, act("POST", Host.idOf("Bea").toString()).status)
        assertFalse(Host.out.any { "takes no actions" in it })
    }
}

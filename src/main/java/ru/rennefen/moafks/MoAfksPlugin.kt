package ru.rennefen.moafks

import com.charleskorn.kaml.Yaml
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.bukkit.plugin.java.JavaPlugin

/**
 * The plug-in itself: loads the settings and catalogues, wires the listeners, commands and
 * timers, and starts each integration whose plug-in runs here.
 */
class MoAfksPlugin : JavaPlugin() {
    var settings = Settings()
        private set
    val log by lazy { Log(logger) { settings.debug } }
    val usage = Usage()
    val vanish = Vanish()
    internal lateinit var stats: AfkStats
    lateinit var languages: Languages
        private set
    lateinit var resolver: LocaleResolver
        private set
    lateinit var geoIp: GeoIp
    internal lateinit var effects: AfkEffects
    lateinit var messenger: Messenger
    lateinit var sessions: SessionListener
    lateinit var afk: Afk
    internal var analytics: Analytics? = null

    /** What the integrations handed back, closed on disable. */
    private val integrations = mutableListOf<AutoCloseable>()
    private val bstats = Bstats(this)

    override fun onEnable() {
        if (!File(dataFolder, "config.yml").isFile) saveResource("config.yml", false)
        // An admin's edits to a catalogue stay; a missing one is written again.
        for (code in Languages.BUNDLED) {
            if (!File(dataFolder, "lang/$code.yml").isFile) saveResource("lang/$code.yml", false)
        }
        val (loaded, texts) = read()
        settings = loaded
        languages = texts
        resolver = LocaleResolver(texts)
        stats = AfkStats(File(dataFolder, "stats.yml"), log).apply { load() }
        effects = AfkEffects(settings, log)
        messenger = Messenger(this)
        afk = Afk(this)
        sessions = SessionListener(this)

        geoIp = GeoIp(File(dataFolder, "geoip"), log).apply { open() }
        // At start and every hour after, off the main thread: a stale database is downloaded again.
        server.scheduler.runTaskTimerAsynchronously(this, Runnable {
            if (geoIp.isStale(settings.geoIp)) geoIp.refresh(settings.geoIp)
        }, 0L, HOUR)

        server.pluginManager.registerEvents(sessions, this)
        server.pluginManager.registerEvents(ActivityListener(this), this)
        server.pluginManager.registerEvents(ProtectionListener(this), this)
        registerCommand("afk", AfkCommand(this))
        registerCommand("moafks", MoAfksCommand(this))

        server.scheduler.runTaskTimer(this, Runnable { afk.tick() }, SECOND, SECOND)
        server.scheduler.runTaskTimer(this, Runnable { afk.particles() }, PARTICLES, PARTICLES)
        server.scheduler.runTaskTimerAsynchronously(this, Runnable { stats.save() }, SAVE, SAVE)

        integrate("MiniPlaceholders", AdventurePlaceholders.available) { AdventurePlaceholders.register(this) }
        integrate("Allay", Allay.available) { Allay.register(this) }
        integrate("WorldAPI", WorldApi.available) { WorldApi.register(this) }
        integrate("Plan", PlanAnalytics.available) { PlanAnalytics(this).also { analytics = it } }

        bstats.apply(settings.bstats)
        afk.start()
    }

    override fun onDisable() {
        afk.shutdown()
        TeamCollision.clear()
        stats.save()
        integrations.forEach { runCatching { it.close() } }
        integrations.clear()
        analytics = null
        geoIp.close()
        bstats.stop()
    }

    /** Reads config.yml and the catalogues again; false, with the old ones kept, when they don't parse. */
    fun reload(): Boolean {
        val (loaded, texts) = try {
            read()
        } catch (e: Exception) {
            log.error("Can't reload, the old settings stay: ${e.message}")
            return false
        }
        settings = loaded
        languages = texts
        resolver = LocaleResolver(texts)
        effects = AfkEffects(settings, log)
        afk.reapply()
        bstats.apply(settings.bstats)
        return true
    }

    /** The settings and every catalogue in the data folder's lang/; throws when one doesn't parse. */
    private fun read(): Pair<Settings, Languages> {
        val loaded = Settings.parse(File(dataFolder, "config.yml").readText())
        val texts = File(dataFolder, "lang").listFiles { file -> file.extension == "yml" }.orEmpty()
            .associate { file -> file.nameWithoutExtension to Yaml.default.decodeFromString(CATALOGUE, file.readText()) }
        return loaded to Languages(texts, loaded.language)
    }

    /** Starts one integration while its plug-in runs; a failing one is logged and skipped. */
    private fun integrate(name: String, available: Boolean, start: () -> AutoCloseable) {
        if (!available) return
        try {
            integrations += start()
            log.info("Hooked into $name")
        } catch (e: Throwable) {
            log.warn("Can't hook into $name: ${e.message}")
        }
    }

    private companion object {
        const val SECOND = 20L
        const val PARTICLES = 10L
        const val SAVE = 5 * 60 * SECOND
        const val HOUR = 60 * 60 * SECOND
        val CATALOGUE = MapSerializer(String.serializer(), String.serializer())
    }
}

/*
 * Holds every config.yml setting as immutable serializable data classes, each field with a default
 * so that missing keys fall back to it, and turns config text into them. Parsing reads the same
 * text twice: once into a small legacy shape that picks up old top-level lists, and once into the
 * full settings, which migrate then adjusts with those lists. YAML keys are snake_case while the
 * code uses camelCase.
 */
package ru.rennefen.moafks

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import com.charleskorn.kaml.YamlNamingStrategy
import kotlinx.serialization.Serializable

/**
 * Everything config.yml sets, with its snake_case keys.
 */
@Serializable
data class Settings(
    val enabled: Boolean = true,
    val debug: Boolean = false,
    /** The language of the console and of players no catalogue fits. */
    val language: String = "en",
    val bstats: Boolean = true,
    val sleepIgnored: Boolean = true,
    val manual: Manual = Manual(),
    val auto: Auto = Auto(),
    val limits: Limits = Limits(),
    val exitTriggers: ExitTriggers = ExitTriggers(),
    val antiAbuse: AntiAbuse = AntiAbuse(),
    val protection: Protection = Protection(),
    val gains: Gains = Gains(),
    val effects: Effects = Effects(),
    val sounds: Sounds = Sounds(),
    val geoIp: GeoIpSettings = GeoIpSettings(),
) {
    @Serializable
    data class Manual(val enabled: Boolean = true, val reasonLength: Int = 32)

    @Serializable
    data class Auto(val enabled: Boolean = true, val seconds: Int = 300)

    @Serializable
    data class Limits(val enabled: Boolean = false, val seconds: Int = 3600, val warning: Warning = Warning())

    @Serializable
    data class Warning(val enabled: Boolean = true, val seconds: List<Int> = listOf(60, 30, 10))

    /**
     * Each Boolean here is read by exactly one Trigger through Trigger.isOn; lookDegrees is the
     * only field outside that mapping.
     */
    @Serializable
    data class ExitTriggers(
        val move: Boolean = true,
        val look: Boolean = true,
        val lookDegrees: Double = 30.0,
        val jump: Boolean = true,
        val sneak: Boolean = true,
        val sprint: Boolean = true,
        val chat: Boolean = true,
        val command: Boolean = true,
        val attack: Boolean = true,
        val interact: Boolean = true,
        val blocks: Boolean = true,
        val inventory: Boolean = true,
        val drop: Boolean = true,
        val swapHands: Boolean = true,
        val heldSlot: Boolean = true,
    )

    @Serializable
    data class AntiAbuse(
        val combatSeconds: Int = 10,
        val falling: Boolean = true,
        val burning: Boolean = true,
        val liquids: Boolean = true,
        val targeted: Boolean = true,
    )

    @Serializable
    data class Protection(
        val damage: Boolean = true,
        val void: Boolean = true,
        val knockback: Boolean = true,
        val collision: Boolean = true,
        val projectiles: Boolean = true,
        val effects: Boolean = true,
        val hunger: Boolean = true,
        val mobs: Boolean = true,
        val vehicles: Boolean = true,
        val raids: Boolean = true,
        val vibrations: Boolean = true,
    )

    @Serializable
    data class Gains(val items: Boolean = false, val experience: Boolean = false)

    @Serializable
    data class Effects(val particles: Particles = Particles(), val nickname: Nickname = Nickname())

    @Serializable
    data class Particles(
        val enabled: Boolean = true,
        val type: String = "end_rod",
        val radius: Double = 0.8,
        val points: Int = 16,
    )

    @Serializable
    data class Nickname(val enabled: Boolean = true, val mark: String = "<gray>[AFK]</gray> ")

    /**
     * Each entry passes its own key, so SoundSpec's default key applies only when a config entry
     * leaves its key out.
     */
    @Serializable
    data class Sounds(
        val enter: SoundSpec = SoundSpec(key = "block.note_block.bell"),
        val exit: SoundSpec = SoundSpec(key = "entity.experience_orb.pickup"),
        val declined: SoundSpec = SoundSpec(key = "entity.villager.no"),
        val warning: SoundSpec = SoundSpec(key = "block.note_block.pling"),
    )

    @Serializable
    data class SoundSpec(
        val enabled: Boolean = true,
        val key: String = "",
        val volume: Float = 1f,
        val pitch: Float = 1f,
    )

    @Serializable
    data class GeoIpSettings(
        val url: String = "https://download.db-ip.com/free/dbip-country-lite-{year}-{month}.mmdb.gz",
        val refreshDays: Int = 30,
    )

    /** The lists an old config kept at the top level. */
    @Serializable
    private data class Legacy(val prevents: List<String>? = null, val triggers: List<String>? = null)

    companion object {
        // Both decodes in parse share this instance; with strictMode off, unknown keys are
        // skipped, so the Legacy pass ignores every current key and the main pass ignores the old
        // lists.
        private val yaml = Yaml(
            configuration = YamlConfiguration(strictMode = false, yamlNamingStrategy = YamlNamingStrategy.SnakeCase),
        )

        /** Reads config.yml's text; throws when it doesn't parse. */
        fun parse(text: String): Settings {
            // Returns before any decoding, so blank text never reaches the YAML parser or migrate.
            if (text.isBlank()) return Settings()
            // Only the two old top-level lists are read here; each stays null when absent, and
            // migrate then leaves its settings untouched.
            val old = yaml.decodeFromString(Legacy.serializer(), text)
            // Migration runs after the file's own values are decoded, so a legacy list overrides
            // the current protection or exitTriggers keys it maps to.
            return yaml.decodeFromString(serializer(), text).migrate(old.prevents, old.triggers)
        }
    }
}

/**
 * Maps the older list-based `prevents` and `triggers` config entries onto the
 * current settings.
 */
fun Settings.migrate(prevents: List<String>?, triggers: List<String>?): Settings {
    var settings = this

    // All five mapped protection flags are rewritten, not just the listed ones: prevents [hunger]
    // gives damage false, collision false, projectiles false, hunger true and mobs false, whatever
    // the file set. The other protection flags keep their parsed values.
    if (prevents != null) {
        // Any one of the five old entries turns on the single damage flag. "projectile_damage"
        // also sets projectiles.
        val damage = listOf("explosions", "fire", "entity_damage", "projectile_damage", "fall")
            .any { it in prevents }
        settings = settings.copy(
            protection = settings.protection.copy(
                damage = damage,
                collision = "collision" in prevents,
                projectiles = "projectile_damage" in prevents,
                hunger = "hunger" in prevents,
                mobs = "mob_target" in prevents,
            ),
        )
    }

    // Eight exit triggers are rewritten: an empty list switches all eight off, while interact,
    // blocks, inventory, drop, swapHands and heldSlot keep their parsed values.
    if (triggers != null) {
        // The one old move entry stands for all five movement triggers, from move through sprint.
        val move = "move" in triggers
        settings = settings.copy(
            exitTriggers = settings.exitTriggers.copy(
                move = move,
                look = move,
                jump = move,
                sneak = move,
                sprint = move,
                chat = "chat" in triggers,
                command = "command" in triggers,
                attack = "combat" in triggers,
            ),
        )
    }

    // Returns the receiver unchanged when both lists are null.
    return settings
}

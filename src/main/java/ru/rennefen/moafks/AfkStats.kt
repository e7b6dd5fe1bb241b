/*
 * Keeps every player's AFK totals in memory, keyed by UUID, and stores them in a YAML file. load
 * replaces the in-memory map with the file's contents. add and seed change one record atomically
 * through compute and mark the store dirty. save writes only when something changed, under a lock:
 * it writes a temporary file and then moves it over the real one. If writing fails, the dirty flag
 * is set again so the next save retries.
 */
package ru.rennefen.moafks

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

// Everyone's AFK totals, kept in a YAML file.
internal class AfkStats(private val file: File, private val log: Log) {

    /**
     * Records are replaced with copies inside compute, never changed in place.
     */
    private val records = ConcurrentHashMap<UUID, AfkRecord>()
    @Volatile private var dirty = false
    private val lock = Any()

    operator fun get(id: UUID): AfkRecord? = records[id]

    /**
     * Returns a snapshot, so later updates don't show through it.
     */
    fun all(): Map<UUID, AfkRecord> = records.toMap()

    // Seeds totals from elsewhere, never lowering what's already here.
    fun seed(id: UUID, name: String, seconds: Long, spells: Long) {
        // If the stored record has 500 seconds and 3 spells, seeding 300 seconds and 5 spells
        // leaves 500 seconds and 5 spells, while the name is always replaced.
        records.compute(id) { _, old ->
            val base = old ?: AfkRecord()
            base.copy(
                name = name,
                seconds = max(base.seconds, seconds),
                spells = max(base.spells, spells))
        }
        dirty = true
    }

    // Adds a finished AFK spell.
    fun add(id: UUID, name: String, seconds: Long, manual: Boolean): AfkRecord {
        // The remapping never returns null, so the !! can't fail; each call adds one spell and
        // counts it as either manual or auto.
        val record = records.compute(id) { _, old ->
            val base = old ?: AfkRecord()
            base.copy(
                name = name,
                seconds = base.seconds + seconds,
                spells = base.spells + 1,
                manual = base.manual + if (manual) 1 else 0,
                auto = base.auto + if (manual) 0 else 1)
        }!!
        dirty = true
        return record
    }

    fun load() {
        // A missing file leaves the current records as they are.
        if (!file.isFile) return
        // If parsing fails, the existing records stay untouched.
        runCatching { parse(file.readText()) }
            .onSuccess {
                records.clear()
                records.putAll(it)
            }
            .onFailure { log.error("${file.name} has an error; AFK totals " +
                "start over from players' own data: ${it.message}") }
    }

    fun save() {
        if (!dirty) return
        synchronized(lock) {
            // The flag is cleared before writing, so a change made during the write sets it again
            // and gets saved next time.
            dirty = false
            runCatching {
                file.parentFile.mkdirs()
                // Writing a temporary file and then moving it means an interrupted write leaves
                // the old file whole.
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.writeText(format(records.toMap()))
                Files.move(
                    tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE)
            }.onFailure {
                // Try again on the next save.
                dirty = true
                log.warn("Can't save ${file.name}: ${it.message}")
            }
        }
    }

    companion object {

        /**
         * With strict mode off, unknown properties in the file are ignored instead of failing the
         * decode.
         */
        private val yaml = Yaml(
            configuration = YamlConfiguration(strictMode = false))
        private val serializer =
            MapSerializer(String.serializer(), AfkRecord.serializer())

        fun parse(text: String): Map<UUID, AfkRecord> {
            // Blank text gives an empty map instead of a decode error.
            if (text.isBlank()) return emptyMap()
            // Entries whose key isn't a valid UUID are dropped without a warning.
            return yaml.decodeFromString(serializer, text)
                .mapNotNull { (key, record) ->
                    runCatching { UUID.fromString(key) }
                        .getOrNull()?.let { it to record }
                }.toMap()
        }

        fun format(records: Map<UUID, AfkRecord>): String {
            val data = records
                .mapKeys { (id, _) -> id.toString() }.toSortedMap()
            return "# Mo’Afks keeps every player's AFK totals here. " +
                "Don't edit it while the server runs.\n" +
                yaml.encodeToString(serializer, data)
        }
    }
}

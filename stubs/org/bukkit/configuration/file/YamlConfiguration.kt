// Stand-in for the Paper server API (org.bukkit.configuration.file): just what bStats and the stand-in server call.
package org.bukkit.configuration.file

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import java.io.File
import java.io.Reader

/**
 * A small YAML file: nested keys are kept flat, joined with dots ("a.b.c"); values are strings or string
 * lists. Enough for bStats' config.yml and plugin.yml.
 */
class YamlConfiguration {
    private val data = LinkedHashMap<String, Any>()
    private val defaults = LinkedHashMap<String, Any>()
    private val options = YamlConfigurationOptions()

    fun options() = options

    fun addDefault(path: String, value: Any?) {
        if (value != null) defaults[path] = value
    }

    fun isSet(path: String) = path in data || (options.copyDefaults && path in defaults)

    fun get(path: String): Any? = data[path] ?: defaults[path]

    fun getString(path: String): String? = get(path)?.takeIf { it !is List<*> }?.toString()

    fun getBoolean(path: String, def: Boolean): Boolean = when (val v = get(path)) {
        is Boolean -> v
        is String -> v.toBooleanStrictOrNull() ?: def
        else -> def
    }

    fun getStringList(path: String): List<String> = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()

    /** Every key (deep), or just the first segments. */
    fun getKeys(deep: Boolean): Set<String> {
        val all = if (options.copyDefaults) defaults.keys + data.keys else data.keys
        // Unlike Bukkit, where deep keys also list each parent section ("a" and "a.b" as well as
        // "a.b.c"), this gives only the full dotted paths that hold values.
        return if (deep) all.toSet() else all.map { it.substringBefore('.') }.toSet()
    }

    fun saveToString(): String = buildString {
        options.header?.lines()?.forEach { append("# ").append(it).append('\n') }
        val all = if (options.copyDefaults) LinkedHashMap(defaults).apply { putAll(data) } else data
        // Each key is written flat as "a.b.c: 'x'" at the top level, not as nested YAML as Bukkit
        // writes it; parse reads such keys back as the same dotted paths.
        for ((key, value) in all) {
            if (value is List<*>) {
                append(key).append(":\n")
                value.forEach { append("- ").append(scalar(it)).append('\n') }
            } else {
                append(key).append(": ").append(scalar(value)).append('\n')
            }
        }
    }

    fun save(file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        file.writeText(saveToString())
    }

    fun loadFromString(text: String) {
        data.clear()
        data.putAll(parse(text))
    }

    private fun scalar(value: Any?): String = when (value) {
        is Boolean, is Number -> value.toString()
        else -> "'" + value.toString().replace("'", "''") + "'"
    }

    companion object {
        /** The file's settings; empty when it doesn't exist. */
        @JvmStatic fun loadConfiguration(file: File): YamlConfiguration =
            YamlConfiguration().apply { if (file.isFile) loadFromString(file.readText()) }

        @JvmStatic fun loadConfiguration(reader: Reader): YamlConfiguration =
            YamlConfiguration().apply { loadFromString(reader.use { it.readText() }) }

        /** Nested maps flattened to dotted keys, lists as string lists; kaml reads the YAML. */
        internal fun parse(text: String): LinkedHashMap<String, Any> {
            val out = LinkedHashMap<String, Any>()
            fun walk(path: String, node: YamlNode) {
                when (node) {
                    is YamlMap -> node.entries.forEach { (key, value) -> walk(if (path.isEmpty()) key.content else "$path.${key.content}", value) }
                    is YamlList -> out[path] = node.items.map { (it as? YamlScalar)?.content.orEmpty() }.toMutableList()
                    is YamlScalar -> out[path] = node.content
                    else -> Unit
                }
            }
            if (text.lines().any { it.isNotBlank() && !it.trimStart().startsWith("#") }) walk("", Yaml.default.parseToYamlNode(text))
            return out
        }
    }
}

class YamlConfigurationOptions {
    internal var header: String? = null
    internal var copyDefaults = false

    fun header(value: String?): YamlConfigurationOptions { header = value; return this }
    fun copyDefaults(value: Boolean): YamlConfigurationOptions { copyDefaults = value; return this }
}

// Stand-in for the Paper server API (org.bukkit.configuration.file): just what bStats and the stand-in server call.
package org.bukkit.configuration.file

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
        return if (deep) all.toSet() else all.map { it.substringBefore('.') }.toSet()
    }

    fun saveToString(): String = buildString {
        options.header?.lines()?.forEach { append("# ").append(it).append('\n') }
        val all = if (options.copyDefaults) LinkedHashMap(defaults).apply { putAll(data) } else data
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

        /** Block-style maps, "- item" and [a, b] lists, quoted scalars, | and > blocks, # comments. */
        internal fun parse(text: String): LinkedHashMap<String, Any> {
            val out = LinkedHashMap<String, Any>()
            val parents = ArrayList<Pair<Int, String>>() // indent, path of a key that opened a block
            val lines = text.lines()
            var i = 0
            while (i < lines.size) {
                val raw = lines[i++]
                val line = stripComment(raw).trim()
                if (line.isEmpty() || line == "---") continue
                val indent = raw.length - raw.trimStart().length
                if (line == "-" || line.startsWith("- ")) {
                    val owner = parents.lastOrNull { it.first <= indent }?.second ?: continue
                    @Suppress("UNCHECKED_CAST")
                    (out.getOrPut(owner) { mutableListOf<String>() } as? MutableList<String>)
                        ?.add(unquote(line.removePrefix("-").trim()))
                    continue
                }
                while (parents.isNotEmpty() && parents.last().first >= indent) parents.removeAt(parents.size - 1)
                val colon = keyEnd(line)
                if (colon < 0) continue
                val path = (parents.lastOrNull()?.let { it.second + "." } ?: "") + unquote(line.substring(0, colon).trim())
                val value = line.substring(colon + 1).trim()
                when {
                    value.isEmpty() -> parents.add(indent to path)
                    value.startsWith("[") && value.endsWith("]") -> out[path] = value.substring(1, value.length - 1)
                        .split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }.toMutableList()
                    value[0] == '|' || value[0] == '>' -> {
                        val block = ArrayList<String>()
                        while (i < lines.size && (lines[i].isBlank() || lines[i].length - lines[i].trimStart().length > indent)) {
                            block.add(lines[i++])
                        }
                        val cut = block.filter { it.isNotBlank() }.minOfOrNull { it.length - it.trimStart().length } ?: 0
                        val body = block.map { if (it.isBlank()) "" else it.substring(cut) }.dropLastWhile { it.isEmpty() }
                        out[path] = if (value[0] == '|') body.joinToString("\n") else body.joinToString(" ")
                    }
                    else -> out[path] = unquote(value)
                }
            }
            return out
        }

        // Where "key:" ends: the first colon outside quotes followed by a space or the line's end.
        private fun keyEnd(line: String): Int {
            var quote: Char? = null
            for ((i, c) in line.withIndex()) {
                when {
                    quote != null -> if (c == quote) quote = null
                    c == '"' || c == '\'' -> quote = c
                    c == ':' && (i + 1 == line.length || line[i + 1] == ' ') -> return i
                }
            }
            return -1
        }

        private fun stripComment(line: String): String {
            var quote: Char? = null
            for ((i, c) in line.withIndex()) {
                when {
                    quote != null -> if (c == quote) quote = null
                    c == '"' || c == '\'' -> quote = c
                    c == '#' && (i == 0 || line[i - 1].isWhitespace()) -> return line.substring(0, i)
                }
            }
            return line
        }

        private fun unquote(s: String): String = when {
            s.length >= 2 && s.startsWith('"') && s.endsWith('"') ->
                s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\")
            s.length >= 2 && s.startsWith('\'') && s.endsWith('\'') -> s.substring(1, s.length - 1).replace("''", "'")
            else -> s
        }
    }
}

class YamlConfigurationOptions {
    internal var header: String? = null
    internal var copyDefaults = false

    fun header(value: String?): YamlConfigurationOptions { header = value; return this }
    fun copyDefaults(value: Boolean): YamlConfigurationOptions { copyDefaults = value; return this }
}

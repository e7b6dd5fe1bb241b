// Stand-in for the Paper server API (org.bukkit.metadata): just what Mo'Afks calls, and what tests use to set vanish.
package org.bukkit.metadata

import org.bukkit.plugin.Plugin

interface MetadataValue {
    val owningPlugin: Plugin?
    fun value(): Any?
    fun asBoolean(): Boolean = when (val v = value()) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.toBoolean()
        else -> v != null
    }
}

/** A value that stays as given, e.g. setMetadata("vanished", FixedMetadataValue(plugin, true)). */
class FixedMetadataValue(override val owningPlugin: Plugin?, private val value: Any?) : MetadataValue {
    override fun value() = value
}

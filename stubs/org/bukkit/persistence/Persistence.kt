// Stand-in for the Paper server API (org.bukkit.persistence): just what Mo'Afks calls.
package org.bukkit.persistence

import java.util.concurrent.ConcurrentHashMap
import org.bukkit.NamespacedKey

class PersistentDataType<P : Any, C : Any>(val primitiveType: Class<P>, val complexType: Class<C>) {
    companion object {
        @JvmField val STRING = PersistentDataType(String::class.java, String::class.java)
        @JvmField val LONG = PersistentDataType(Long::class.javaObjectType, Long::class.javaObjectType)
    }
}

/** A player's own data; the server keeps it by account id across quit and join. */
class PersistentDataContainer {
    private val values = ConcurrentHashMap<NamespacedKey, Any>()

    fun <P : Any, C : Any> get(key: NamespacedKey, type: PersistentDataType<P, C>): C? {
        val value = values[key] ?: return null
        require(type.complexType.isInstance(value)) { "$key holds a ${value.javaClass.simpleName}, not a ${type.complexType.simpleName}" }
        return type.complexType.cast(value)
    }

    fun <P : Any, C : Any> getOrDefault(key: NamespacedKey, type: PersistentDataType<P, C>, defaultValue: C): C =
        get(key, type) ?: defaultValue

    fun <P : Any, C : Any> set(key: NamespacedKey, type: PersistentDataType<P, C>, value: C) { values[key] = value }

    fun remove(key: NamespacedKey) { values.remove(key) }
}

// Stand-in for the Paper server API (io.papermc.paper.registry): just what Mo'Afks calls.
package io.papermc.paper.registry

import org.bukkit.Keyed
import org.bukkit.Particle
import org.bukkit.Registry

class RegistryKey<T : Keyed> private constructor(internal val values: () -> List<T>) {
    companion object {
        @JvmField val PARTICLE_TYPE = RegistryKey { Particle.entries }
    }
}

interface RegistryAccess {
    fun <T : Keyed> getRegistry(key: RegistryKey<T>): Registry<T>

    companion object {
        @JvmStatic fun registryAccess(): RegistryAccess = object : RegistryAccess {
            override fun <T : Keyed> getRegistry(key: RegistryKey<T>): Registry<T> {
                val byKey = key.values().associateBy { it.key }
                // Only this stub's few particles are held, so any other vanilla particle key gives
                // null, unlike Paper's registry.
                return Registry { byKey[it] }
            }
        }
    }
}

// Stand-in for the Paper server API (org.bukkit.potion): just what Mo'Afks calls.
package org.bukkit.potion

import org.bukkit.Keyed
import org.bukkit.NamespacedKey

class PotionEffectType private constructor(id: String, val effectCategory: Category) : Keyed {
    override val key = NamespacedKey.minecraft(id)

    enum class Category { BENEFICIAL, HARMFUL, NEUTRAL }

    override fun toString() = "PotionEffectType{$key}"

    companion object {
        @JvmField val POISON = PotionEffectType("poison", Category.HARMFUL)
    }
}

class PotionEffect(val type: PotionEffectType)

// Stand-in for the Paper server API (org.bukkit.potion): just what Mo'Afks calls.
package org.bukkit.potion

import org.bukkit.Keyed
import org.bukkit.NamespacedKey

class PotionEffectType private constructor(id: String, val effectCategory: Category) : Keyed {
    override val key = NamespacedKey.minecraft(id)

    enum class Category { BENEFICIAL, HARMFUL, NEUTRAL }

    override fun toString() = "PotionEffectType{$key}"

    companion object {
        @JvmField val SPEED = PotionEffectType("speed", Category.BENEFICIAL)
        @JvmField val SLOWNESS = PotionEffectType("slowness", Category.HARMFUL)
        @JvmField val INSTANT_DAMAGE = PotionEffectType("instant_damage", Category.HARMFUL)
        @JvmField val NAUSEA = PotionEffectType("nausea", Category.HARMFUL)
        @JvmField val REGENERATION = PotionEffectType("regeneration", Category.BENEFICIAL)
        @JvmField val BLINDNESS = PotionEffectType("blindness", Category.HARMFUL)
        @JvmField val HUNGER = PotionEffectType("hunger", Category.HARMFUL)
        @JvmField val WEAKNESS = PotionEffectType("weakness", Category.HARMFUL)
        @JvmField val POISON = PotionEffectType("poison", Category.HARMFUL)
        @JvmField val WITHER = PotionEffectType("wither", Category.HARMFUL)
        @JvmField val GLOWING = PotionEffectType("glowing", Category.NEUTRAL)
        @JvmField val BAD_OMEN = PotionEffectType("bad_omen", Category.NEUTRAL)
    }
}

class PotionEffect @JvmOverloads constructor(val type: PotionEffectType, val duration: Int = 200, val amplifier: Int = 0)

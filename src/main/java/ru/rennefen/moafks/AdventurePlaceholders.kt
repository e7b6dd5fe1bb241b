/*
 * Exposes the plugin's AFK state as MiniMessage tags through the MiniPlaceholders plugin. resolver
 * supplies that plugin's global audience placeholders when it is enabled, and register adds a
 * moafks expansion whose per-player tags read Afk at render time. The returned AutoCloseable is
 * the only handle that removes the expansion, so the caller must keep it and close it.
 */
package ru.rennefen.moafks

import io.github.miniplaceholders.api.Expansion
import io.github.miniplaceholders.api.MiniPlaceholders
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.Bukkit
import org.bukkit.entity.Player

object AdventurePlaceholders {
    /**
     * Re-queries the plugin manager on each read, so it reflects whether MiniPlaceholders is
     * enabled right now.
     */
    val available: Boolean get() = Bukkit.getPluginManager().isPluginEnabled("MiniPlaceholders")

    /**
     * Falls back to an empty resolver, so callers can pass the result in every case.
     */
    fun resolver(): TagResolver =
        if (available) MiniPlaceholders.audienceGlobalPlaceholders() else TagResolver.empty()

    fun register(plugin: MoAfksPlugin): AutoCloseable {
        val mini = MiniMessage.miniMessage()
        // When visibleState is null, afk gives "false", afk_time gives 0, reason is empty and tag
        // inserts nothing, while afk_total always comes from totalSeconds.
        val expansion = Expansion.builder("moafks")
            .author("ExampleAuthor")
            .version(plugin.pluginMeta.version)
            .audiencePlaceholder(Player::class.java, "afk") { audience, _, _ ->
                text((plugin.afk.visibleState(audience.uniqueId) != null).toString())
            }
            .audiencePlaceholder(Player::class.java, "afk_time") { audience, _, _ ->
                text((plugin.afk.visibleState(audience.uniqueId)?.seconds() ?: 0L).toString())
            }
            .audiencePlaceholder(Player::class.java, "afk_total") { audience, _, _ ->
                text(plugin.afk.totalSeconds(audience.uniqueId).toString())
            }
            .audiencePlaceholder(Player::class.java, "reason") { audience, _, _ ->
                text(plugin.afk.visibleState(audience.uniqueId)?.reason.orEmpty())
            }
            .audiencePlaceholder(Player::class.java, "tag") { audience, _, _ ->
                val shown = plugin.afk.visibleState(audience.uniqueId) != null
                // The nickname mark is parsed as MiniMessage each time the tag resolves, so its
                // formatting applies.
                Tag.selfClosingInserting(if (shown) mini.deserialize(plugin.settings.effects.nickname.mark) else Component.empty())
            }
            .build()
        expansion.register()
        return AutoCloseable { expansion.unregister() }
    }

    /**
     * Wraps the value as a plain text component, so it is never parsed as MiniMessage.
     */
    private fun text(value: String): Tag = Tag.selfClosingInserting(Component.text(value))
}

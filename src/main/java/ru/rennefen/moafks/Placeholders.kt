package ru.rennefen.moafks

import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * PlaceholderAPI's counterpart of [AdventurePlaceholders]: `<papi:NAME>` shows `%NAME%` for the
 * player a message is about.
 */
object Placeholders {
    val available: Boolean get() = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")

    /** Without PlaceholderAPI, an empty resolver leaves those tags unresolved. */
    fun resolver(subject: Player): TagResolver = if (!available) TagResolver.empty() else
        TagResolver.resolver("papi") { args, _ ->
            val name = args.popOr("<papi:NAME> needs a placeholder name").value()
            Tag.selfClosingInserting(Component.text(PlaceholderAPI.setPlaceholders(subject, "%$name%")))
        }
}

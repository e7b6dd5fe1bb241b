// Stand-in for the Paper server API (io.papermc.paper.command.brigadier): just what Mo'Afks calls.
package io.papermc.paper.command.brigadier

import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity

/** Who runs a command, and as whom ("execute as"). */
interface CommandSourceStack {
    val sender: CommandSender
    val executor: Entity?
}

fun interface BasicCommand {
    fun execute(source: CommandSourceStack, args: Array<String>)
    fun suggest(source: CommandSourceStack, args: Array<String>): Collection<String> = emptyList()
    fun permission(): String? = null
    fun canUse(sender: CommandSender): Boolean = permission()?.let(sender::hasPermission) ?: true
}

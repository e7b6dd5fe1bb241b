// Stand-in for the Paper server API (org.bukkit.command): just what Mo'Afks and the stand-in console call.
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import org.bukkit.craftbukkit.Host

interface CommandSender : Audience {
    val name: String
    val isOp: Boolean
    fun hasPermission(name: String): Boolean
}

/** The server console: may do anything; what it is sent prints as "[console] …". */
class ConsoleCommandSender : CommandSender {
    override val name = "CONSOLE"
    override val isOp = true
    override fun hasPermission(name: String) = true
    override fun sendMessage(message: Component) = Host.print("[console] ${Host.plain(message)}")
}

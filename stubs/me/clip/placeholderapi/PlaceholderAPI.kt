// Stand-in for PlaceholderAPI (a server plug-in of %placeholders%): just what Mo'Afks calls.
package me.clip.placeholderapi

import org.bukkit.entity.Player
import java.util.concurrent.ConcurrentHashMap

object PlaceholderAPI {
    private val values = ConcurrentHashMap<String, (Player?) -> String>()

    /** Makes `%name%` answer value(player). */
    fun register(name: String, value: (Player?) -> String) { values[name] = value }

    fun unregister(name: String) { values.remove(name) }

    /** Replaces every registered `%name%` in text; unknown ones stay as typed. */
    @JvmStatic
    fun setPlaceholders(player: Player?, text: String): String {
        val out = StringBuilder()
        var i = 0
        while (true) {
            val start = text.indexOf('%', i)
            val end = if (start < 0) -1 else text.indexOf('%', start + 1)
            if (end < 0) break
            val value = values[text.substring(start + 1, end)]
            if (value != null) {
                out.append(text, i, start).append(value(player))
                i = end + 1
            } else {
                out.append(text, i, end) // the closing % may open the next one
                i = end
            }
        }
        return out.append(text, i, text.length).toString()
    }
}

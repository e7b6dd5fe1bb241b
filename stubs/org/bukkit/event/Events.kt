// Stand-in for the Paper server API (org.bukkit.event): just what Mo'Afks and the stand-in server call.
package org.bukkit.event

import org.bukkit.Bukkit

abstract class Event @JvmOverloads constructor(val isAsynchronous: Boolean = false) {
    open val eventName: String get() = javaClass.simpleName

    /** Fires this event; false when a handler cancelled it. */
    fun callEvent(): Boolean {
        Bukkit.getPluginManager().callEvent(this)
        return (this as? Cancellable)?.isCancelled != true
    }
}

interface Cancellable {
    var isCancelled: Boolean
}

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(
    val priority: EventPriority = EventPriority.NORMAL,
    val ignoreCancelled: Boolean = false,
)

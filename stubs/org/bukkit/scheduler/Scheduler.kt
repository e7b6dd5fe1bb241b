// Stand-in for the Paper server API (org.bukkit.scheduler): just what Mo'Afks and bStats call.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

/** Delays and periods are in ticks, 20 a second. Sync tasks run on the main thread, async ones on a pool. */
interface BukkitScheduler {
    fun runTask(plugin: Plugin, task: Runnable): BukkitTask
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask
    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask
    fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask
    fun cancelTasks(plugin: Plugin)
}

interface BukkitTask {
    val taskId: Int
    val owner: Plugin
    val isSync: Boolean
    val isCancelled: Boolean
    fun cancel()
}

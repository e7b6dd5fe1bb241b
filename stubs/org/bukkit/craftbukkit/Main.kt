// Stand-in for the Paper server itself: the host that runs one plug-in, and its console (main).
package org.bukkit.craftbukkit

import io.papermc.paper.event.player.AsyncChatEvent
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.system.exitProcess
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Input
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerInputEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask

/** The stand-in server that tests and the console share. */
object Host {
    /** Every line a receiver got, as printed: "[NAME] …", "[NAME action bar] …", "[NAME kicked] …", "[console] …". */
    val out: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** Exceptions thrown by handlers, tasks and commands (they are also logged as SEVERE). */
    val errors: MutableList<Throwable> = Collections.synchronizedList(ArrayList())

    var plugin: JavaPlugin? = null
        private set
    private var scheduler: TickScheduler? = null

    val server: Server get() = Bukkit.getServer()
    val console: ConsoleCommandSender get() = server.consoleSender
    val world: World get() = server.getWorld("world")!!
    /** Names of other plug-ins counted as enabled; change it at any time. */
    val enabled: MutableSet<String> get() = server.enabledPlugins

    /**
     * A fresh server (world "world", no players, no teams, no player data) running the plug-in plugin.yml
     * names, enabled in dataRoot/<name>. Other plug-ins named in [enabled] count as enabled.
     */
    fun start(dataRoot: File, enabled: Set<String> = emptySet()): JavaPlugin {
        if (plugin != null) stop()
        val ticks = TickScheduler()
        scheduler = ticks
        val server = Server(ticks)
        server.worldList.add(World("world"))
        server.enabledPlugins.addAll(enabled)
        Bukkit.setServer(server)

        val yml = javaClass.classLoader.getResourceAsStream("plugin.yml") ?: error("No plugin.yml on the classpath")
        val description = PluginDescriptionFile.load(YamlConfiguration.loadConfiguration(InputStreamReader(yml, Charsets.UTF_8)))
        server.permissionDefaults.putAll(description.permissions)
        val main = Class.forName(description.main, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as JavaPlugin
        main.init(description, File(dataRoot, description.name), consoleLogger(description.name))
        server.plugins.add(main)
        plugin = main
        server.pluginManager.enablePlugin(main)
        return main
    }

    /** Disables the plug-in (onDisable) and stops the scheduler's threads. Prints nothing itself. */
    fun stop() {
        plugin?.let { server.pluginManager.disablePlugin(it) }
        plugin = null
        scheduler?.shutdown()
    }

    /** A player joins: AsyncPlayerPreLoginEvent, then PlayerJoinEvent. Their id comes from the name. */
    fun join(name: String, locale: String = "en_US", ip: String = "127.0.0.1"): Player {
        server.getPlayerExact(name)?.let { return it }
        val id = idOf(name)
        val address = InetAddress.getByName(ip)
        val login = AsyncPlayerPreLoginEvent(name, address, id)
        server.pluginManager.callEvent(login)
        if (login.loginResult != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[$name kicked] ${plain(login.kickMessage)}")
            error("$name may not join: ${login.loginResult}")
        }
        val at = server.lastLocation[id] ?: world.spawnLocation
        val player = Player(name, id, at, localeOf(locale), InetSocketAddress(address, 25565))
        server.players.add(player)
        at.world?.spawn(player)
        val join = PlayerJoinEvent(player, Component.text("$name joined the game"))
        server.pluginManager.callEvent(join)
        join.joinMessage()?.let(console::sendMessage)
        return player
    }

    /** A player leaves: PlayerQuitEvent. Nothing happens when they aren't online. */
    fun quit(name: String) {
        server.getPlayerExact(name)?.let(::leave)
    }

    internal fun leave(player: Player) {
        if (!player.isOnline) return
        val quit = PlayerQuitEvent(player, Component.text("${player.name} left the game"))
        server.pluginManager.callEvent(quit)
        server.players.remove(player)
        player.world.entities.remove(player)
        server.lastLocation[player.uniqueId] = player.location
        player.isOnline = false
        quit.quitMessage()?.let(console::sendMessage)
    }

    /** Fires an event through the plug-in's handlers and hands it back. */
    fun <T : Event> fire(event: T): T = event.also { server.pluginManager.callEvent(it) }

    /** Runs "label args" (slash optional) as [sender]. */
    fun dispatch(sender: CommandSender, commandLine: String): Boolean = server.dispatchCommand(sender, commandLine)

    /** What "label args" would suggest to [sender] (tab completion). */
    fun complete(sender: CommandSender, commandLine: String): List<String> = server.complete(sender, commandLine)

    fun player(name: String): Player? = server.getPlayerExact(name)

    fun idOf(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))

    /** Another world, for moving between worlds. */
    fun createWorld(name: String): World = server.getWorld(name) ?: World(name).also { server.worldList.add(it) }

    /** Runs the scheduler for that long in real time: a tick every 50 ms. */
    fun run(seconds: Double) {
        val ticks = (seconds * 20).roundToLong()
        val start = System.nanoTime()
        for (i in 1..ticks) {
            val wait = start + i * 50_000_000 - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            tick()
        }
    }

    /** Runs [count] ticks at once, without waiting. */
    fun tick(count: Int = 1) = repeat(count) { scheduler?.tick() }

    /** One console line, as the console reads it. */
    fun line(text: String) {
        val line = text.trim()
        if (line.isEmpty() || line.startsWith("#")) return
        val said = Regex("^([A-Za-z0-9_]{1,16}):(?:\\s(.*))?$").find(line)
        if (said != null) {
            val (name, what) = said.destructured
            val player = player(name) ?: return print("[console] $name is not online")
            if (what.startsWith("/")) {
                val event = fire(PlayerCommandPreprocessEvent(player, what))
                if (!event.isCancelled) dispatch(player, event.message.removePrefix("/"))
            } else {
                val event = fire(AsyncChatEvent(player, Component.text(what)))
                if (!event.isCancelled) console.sendMessage(Component.text("<${player.name}> ").append(event.message()))
            }
            return
        }
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1))
            return
        }
        val words = line.split(Regex("\\s+"))
        val arg = words.getOrNull(1)
        when {
            words[0] == "join" && arg != null && words.size <= 4 ->
                join(arg, words.getOrElse(2) { "en_US" }, words.getOrElse(3) { "127.0.0.1" })
            words[0] == "quit" && arg != null && words.size == 2 ->
                if (player(arg) == null) print("[console] $arg is not online") else quit(arg)
            words[0] == "op" && arg != null && words.size == 2 -> {
                server.operators.add(player(arg)?.uniqueId ?: idOf(arg))
                console.sendMessage(Component.text("Made $arg a server operator"))
            }
            words[0] == "move" && arg != null && words.size == 2 -> move(player(arg) ?: return print("[console] $arg is not online"))
            words[0] == "wait" && words.size == 2 && arg?.toDoubleOrNull() != null -> run(arg.toDouble())
            line == "stop" -> stop()
            else -> print("[console] Unknown console line: $line (join NAME [LOCALE] [IP], quit NAME, op NAME, " +
                "NAME: /command, NAME: text, /command, move NAME, wait SECONDS, stop)")
        }
    }

    /** Forward pressed, then a move one block the way they face. */
    private fun move(player: Player) {
        fire(PlayerInputEvent(player, Input(isForward = true)))
        val from = player.location
        val yaw = Math.toRadians(from.yaw.toDouble())
        val event = fire(PlayerMoveEvent(player, from, from.clone().add(-sin(yaw), 0.0, cos(yaw))))
        if (!event.isCancelled) player.location = event.to
    }

    /** Prints one received line and keeps it in [out]. */
    fun print(line: String) {
        synchronized(out) {
            println(line)
            out.add(line)
        }
    }

    fun plain(component: Component): String = PlainTextComponentSerializer.plainText().serialize(component)

    private fun localeOf(tag: String): Locale {
        val parts = tag.split('_', '-')
        return Locale(parts[0].lowercase(), parts.getOrElse(1) { "" }.uppercase())
    }

    /** The plug-in's logger prints "[console] [LEVEL] message"; stack traces go to stderr. */
    private fun consoleLogger(name: String): Logger = object : Logger(name, null) {}.apply {
        useParentHandlers = false
        level = Level.INFO
        addHandler(object : Handler() {
            private val formatter = SimpleFormatter()
            override fun publish(record: LogRecord) {
                if (!isLoggable(record)) return
                val thrown = record.thrown?.let { ": $it" } ?: ""
                print("[console] [${record.level.name}] ${formatter.formatMessage(record)}$thrown")
                record.thrown?.printStackTrace()
            }
            override fun flush() {}
            override fun close() {}
        })
    }
}

/** Tasks run on ticks: sync ones on the thread that ticks, async ones on a pool when their tick comes. */
internal class TickScheduler : BukkitScheduler {
    private val ids = AtomicInteger()
    private val tasks = ArrayList<Task>()
    private var now = 0L
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "Scheduler async").apply { isDaemon = true }
    }

    private inner class Task(
        override val owner: Plugin, val task: Runnable, override val isSync: Boolean, var next: Long, val period: Long,
    ) : BukkitTask {
        override val taskId = ids.incrementAndGet()
        @Volatile override var isCancelled = false
        override fun cancel() { isCancelled = true }

        fun run() = try {
            task.run()
        } catch (e: Throwable) {
            Host.errors.add(e)
            owner.logger.log(Level.WARNING, "Task #$taskId for ${owner.description.fullName} generated an exception", e)
        }
    }

    private fun add(plugin: Plugin, task: Runnable, sync: Boolean, delay: Long, period: Long): BukkitTask {
        check(plugin.isEnabled) { "Plugin ${plugin.name} tried to schedule a task while disabled" }
        return synchronized(tasks) {
            Task(plugin, task, sync, now + delay.coerceAtLeast(1), period).also { tasks.add(it) }
        }
    }

    override fun runTask(plugin: Plugin, task: Runnable) = add(plugin, task, true, 0, 0)
    override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = add(plugin, task, true, delay, 0)
    override fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) =
        add(plugin, task, true, delay, period.coerceAtLeast(1))
    override fun runTaskAsynchronously(plugin: Plugin, task: Runnable) = add(plugin, task, false, 0, 0)
    override fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long) =
        add(plugin, task, false, delay, period.coerceAtLeast(1))

    override fun cancelTasks(plugin: Plugin) = synchronized(tasks) { tasks.filter { it.owner === plugin }.forEach { it.cancel() } }

    fun tick() {
        val due = synchronized(tasks) {
            now++
            tasks.removeIf { it.isCancelled }
            tasks.filter { it.next <= now }.also { ready ->
                for (task in ready) if (task.period > 0) task.next = now + task.period else tasks.remove(task)
            }
        }
        for (task in due) {
            if (task.isCancelled) continue
            if (task.isSync) task.run()
            else try { pool.execute { if (!task.isCancelled) task.run() } } catch (_: RejectedExecutionException) {}
        }
    }

    fun shutdown() {
        synchronized(tasks) { tasks.forEach { it.cancel() }; tasks.clear() }
        pool.shutdownNow()
        // As a server does on shutdown, waits a little for async tasks to end, so none writes after it.
        pool.awaitTermination(5, TimeUnit.SECONDS)
    }
}

/**
 * The console: starts the plug-in in ./run (other plug-ins named by -Denabled=Plan,TAB or by the arguments
 * count as enabled), then reads lines from standard input until EOF or "stop".
 */
fun main(args: Array<String>) {
    val enabled = (System.getProperty("enabled")?.split(',').orEmpty() + args.flatMap { it.split(',') })
        .map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    Host.start(File("run"), enabled)
    val echo = System.console() == null
    val input = System.`in`.bufferedReader()
    while (true) {
        val line = input.readLine() ?: break
        if (echo && line.isNotBlank()) println("> $line")
        if (line.trim() == "stop") break
        try {
            Host.line(line)
        } catch (e: Exception) {
            System.err.println("Console line failed: $e")
        }
    }
    Host.stop()
    System.out.flush()
    exitProcess(0)
}

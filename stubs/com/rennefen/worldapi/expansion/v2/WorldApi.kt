// Stand-in for WorldAPI's v2 expansion API (a plug-in that serves expansions over a web API): just what Mo'Afks calls.
package com.rennefen.worldapi.expansion.v2

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit

enum class Permission { PLAYERS_MODERATE }

/** A named value parsed from a path segment, a query value or a body field (null when absent). */
class Param<T>(val name: String, val description: String, internal val parse: (String?) -> T?)

class Request internal constructor(private val values: Map<String, Any?>) {
    /** A path, choice or integer param's value. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(param: Param<T>): T = values[param.name] as T

    /** A text param's value, null when it didn't come. */
    @JvmName("text")
    operator fun get(param: Param<String>): String? = values[param.name] as String?
}

/** What a route holds; the builder calls only record, except [permission], which [Routes.call] checks. */
abstract class Route(val method: String, val path: String, val description: String, internal val handler: (Request) -> Any?) {
    var params: List<Param<*>> = emptyList(); protected set
    var permission: Permission? = null; protected set
    var returns: Class<*>? = null; protected set
    var list = false; protected set
    var public = false; protected set
    var serverThread = false; protected set
}

class Resource(path: String, description: String, handler: (Request) -> Any?) : Route("GET", path, description, handler) {
    fun query(vararg params: Param<*>) = apply { this.params += params }
    fun returns(type: Class<*>) = apply { returns = type }
    fun returnsListOf(type: Class<*>) = apply { returns = type; list = true }
    fun publicly() = apply { public = true }
}

class Action(method: String, path: String, description: String, handler: (Request) -> Any?) : Route(method, path, description, handler) {
    fun body(vararg params: Param<*>) = apply { this.params += params }
    fun permission(permission: Permission) = apply { this.permission = permission }
    fun onServerThread() = apply { serverThread = true }
    fun returns(type: Class<*>) = apply { returns = type }
}

/** 200 with the handler's value, else 403, 404 (also NoSuchElementException) or 400 (IllegalArgumentException) with a message. */
data class Reply(val status: Int, val value: Any? = null, val message: String? = null)

/**
 * The registered expansions' routes. `Routes.call("GET", "moafks/players/Alex", mapOf("limit" to "5"))`:
 * the path is the expansion id then the route's path, `{name}` segments fill path params, [values] fill
 * query and body params; a route's permission must be in [granted].
 */
object Routes {
    private val expansions = ConcurrentHashMap<String, Expansion>()

    fun call(method: String, path: String, values: Map<String, String> = emptyMap(), granted: Set<Permission> = emptySet()): Reply {
        val parts = path.trim('/').split('/')
        val expansion = expansions[parts[0]] ?: return Reply(404, message = "no expansion ${parts[0]}")
        for (route in expansion.routes) {
            if (!route.method.equals(method, ignoreCase = true)) continue
            val pattern = route.path.split('/')
            if (pattern.size != parts.size - 1) continue
            val segments = pattern.zip(parts.drop(1))
            if (segments.any { (p, s) -> !p.startsWith("{") && p != s }) continue
            if (route.permission != null && route.permission !in granted) return Reply(403, message = "needs ${route.permission}")
            return try {
                val bound = segments.filter { it.first.startsWith("{") }
                    .associate { (p, s) -> p.trim('{', '}') to s }
                val all = bound.mapValues { (name, s) -> expansion.param(name).parse(s) } +
                    route.params.associate { it.name to it.parse(values[it.name]) }
                Reply(200, route.handler(Request(all)))
            } catch (e: NoSuchElementException) {
                Reply(404, message = e.message)
            } catch (e: IllegalArgumentException) {
                Reply(400, message = e.message)
            }
        }
        return Reply(404, message = "no route $method $path")
    }

    internal fun add(expansion: Expansion) { expansions[expansion.id] = expansion }
    internal fun remove(expansion: Expansion) { expansions.remove(expansion.id, expansion) }
}

abstract class Expansion(val id: String, val name: String, val description: String) {
    private val params = mutableMapOf<String, Param<*>>()
    internal val routes = mutableListOf<Route>()

    internal fun param(name: String): Param<*> = params[name] ?: throw IllegalStateException("no param $name")

    private fun <T> param(param: Param<T>) = param.also { params[it.name] = it }

    /** By UUID (the name filled when online, else "") or by an online player's exact name. */
    protected fun player(name: String, description: String): Param<PlayerRef> = param(Param(name, description) { s ->
        requireNotNull(s) { "$name is missing" }
        val uuid = runCatching { UUID.fromString(s) }.getOrNull()
        if (uuid != null) PlayerRef(uuid, Bukkit.getPlayer(uuid)?.name ?: "")
        else Bukkit.getPlayerExact(s)?.let { PlayerRef(it.uniqueId, it.name) } ?: throw NoSuchElementException("no player $s online")
    })

    /** A constant of [type] by name, any case; [default] when absent. */
    protected fun <E : Enum<E>> choice(name: String, description: String, type: Class<E>, default: E): Param<E> =
        param(Param(name, description) { s ->
            if (s == null) default
            else type.enumConstants.firstOrNull { it.name.equals(s, ignoreCase = true) }
                ?: throw IllegalArgumentException("$name must be one of ${type.enumConstants.joinToString { it.name.lowercase() }}")
        })

    /** A whole number from [min] to [max]; [default] when absent, not a number or out of bounds. */
    protected fun integer(name: String, description: String, min: Int, max: Int, default: Int): Param<Int> =
        param(Param(name, description) { s -> s?.toIntOrNull()?.takeIf { it in min..max } ?: default })

    /** The text as it came; null when absent. */
    protected fun text(name: String, description: String): Param<String> = param(Param(name, description) { it })

    protected fun resource(path: String, description: String, handler: (Request) -> Any?): Resource =
        Resource(path, description, handler).also { routes += it }

    /** A POST route. */
    protected fun action(path: String, description: String, handler: (Request) -> Any?): Action =
        Action("POST", path, description, handler).also { routes += it }

    /** A DELETE route. */
    protected fun remove(path: String, description: String, handler: (Request) -> Any?): Action =
        Action("DELETE", path, description, handler).also { routes += it }

    fun register() = Routes.add(this)
    fun unregister() = Routes.remove(this)
}

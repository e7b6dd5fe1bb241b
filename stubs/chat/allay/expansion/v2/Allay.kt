// Stand-in for Allay's v2 expansion API (an in-game AI assistant plug-in): just what Mo'Afks calls.
package chat.allay.expansion.v2

import chat.allay.expansion.ToolException
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap

data class PlayerRef(val uuid: UUID, val name: String)

/** A tool's argument; a string longer than [maxLength] is cut to it. */
class Arg<T>(val name: String, val description: String, val maxLength: Int = Int.MAX_VALUE)

/**
 * One question's call of a tool: [isPublic] when everyone reads the answer, [asker] the player who
 * asked (null for none), [args] by argument name, [granted] whether the asker holds a permission.
 */
class Call(
    val isPublic: Boolean = false,
    val asker: Any? = null,
    val args: Map<String, Any?> = emptyMap(),
    val granted: (String) -> Boolean = { true },
) {
    inline fun <reified P> player(): P = asker as? P ?: throw ToolException("this tool needs a player asking")

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(arg: Arg<T>): T? = when (val value = args[arg.name]) {
        is String -> value.take(arg.maxLength) as T
        else -> value as T?
    }
}

/** A tool; [invoke] returns its answer, or a CompletionStage of it for a tool made by toolLater. */
class Tool<T>(val name: String, val description: String, private val run: (Call) -> Any?) {
    var public = false; private set
    var summary: ((T) -> String)? = null; private set
    var args: List<Arg<*>> = emptyList(); private set
    var own = false; private set
    var permission: String? = null; private set

    fun inPublic() = apply { public = true }
    fun summary(summary: (T) -> String) = apply { this.summary = summary }
    fun args(vararg args: Arg<*>) = apply { this.args += args }
    fun own() = apply { own = true }
    fun permission(permission: String) = apply { this.permission = permission }

    /** Refused (ToolException) in a public call unless [inPublic], without an asker when [own], or without the permission. */
    operator fun invoke(call: Call): Any? {
        if (call.isPublic && !public) throw ToolException("$name isn't available in public questions")
        if (own && call.asker == null) throw ToolException("$name needs a player asking")
        permission?.let { if (!call.granted(it)) throw ToolException("the asker lacks $it") }
        return run(call)
    }
}

/** The registered tools by name: `Tools["afk"]?.invoke(Call(...))`. */
object Tools {
    private val byName = ConcurrentHashMap<String, Tool<*>>()
    operator fun get(name: String): Tool<*>? = byName[name]
    val names: Set<String> get() = byName.keys.toSet()
    internal fun add(tool: Tool<*>) { byName[tool.name] = tool }
    internal fun remove(tool: Tool<*>) { byName.remove(tool.name, tool) }
}

abstract class Expansion(val id: String, val desc: String) {
    private val tools = mutableListOf<Tool<*>>()

    open fun version(): String = "1.0"
    open fun prompt(): String = ""

    protected fun string(name: String, description: String, maxLength: Int = Int.MAX_VALUE): Arg<String> =
        Arg(name, description, maxLength)

    protected fun <T> tool(name: String, description: String, run: (Call) -> T): Tool<T> =
        Tool<T>(name, description, run).also { tools += it }

    protected fun <T> toolLater(name: String, description: String, run: (Call) -> CompletionStage<T>): Tool<T> =
        Tool<T>(name, description, run).also { tools += it }

    fun register() = tools.forEach(Tools::add)
    fun unregister() = tools.forEach(Tools::remove)
}

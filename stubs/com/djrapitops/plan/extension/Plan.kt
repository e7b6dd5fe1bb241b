// Stand-in for Plan's extension API (an analytics server plug-in): just what Mo'Afks calls.
package com.djrapitops.plan.extension

import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** When Plan asks an extension for its values. */
enum class CallEvents { PLAYER_JOIN, PLAYER_LEAVE, PLAYER_PERIODICAL, SERVER_EXTENSION_REGISTER, SERVER_PERIODICAL }

/** How a number is shown. */
enum class FormatType { NONE, TIME_MILLISECONDS }

/** Thrown by a provider that has no value yet: Plan skips it. */
class NotReadyException : RuntimeException()

/** An extension: its providers are annotated methods, read by reflection. */
interface DataExtension {
    fun callExtensionMethodsOn(): Array<CallEvents> = emptyArray()
}

/** Plan's handle on one registered extension; records every update asked of it. */
class Caller(val extension: DataExtension) {
    /** One update of a player. */
    data class Update(val uuid: UUID, val name: String)

    val calls: MutableList<Update> = CopyOnWriteArrayList()

    fun updatePlayerData(uuid: UUID, name: String) { calls += Update(uuid, name) }
}

/** Where extensions are registered; tests read `registered` and the `callers` handed out. */
class ExtensionService private constructor() {
    val registered: MutableList<DataExtension> = CopyOnWriteArrayList()
    val callers: MutableMap<DataExtension, Caller> = ConcurrentHashMap()

    /** Empty, as Plan answers, when the server owner turned the extension off; the stand-in has no such switch. */
    fun register(extension: DataExtension): Optional<Caller> {
        registered.remove(extension)
        registered += extension
        return Optional.of(Caller(extension).also { callers[extension] = it })
    }

    fun unregister(extension: DataExtension) { registered.remove(extension) }

    companion object {
        private val instance = ExtensionService()

        @JvmStatic fun getInstance(): ExtensionService = instance
    }
}

package ru.rennefen.moafks

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Thin wrapper over a [Logger].
 * Debug output is written only while [debugEnabled] returns true.
 */
class Log(
    private val logger: Logger,
    private val debugEnabled: () -> Boolean,
) {
    fun info(message: String) = logger.info(message)
    fun warn(message: String) = logger.warning(message)
    fun error(message: String, cause: Throwable? = null) = logger.log(
        Level.SEVERE, message, cause
    )

    /**
     * The lambda only runs while debug is on, so the text is never built otherwise.
     */
    inline fun debug(message: () -> String) {
        if (isDebug()) info("[debug] ${message()}")
    }

    fun isDebug() = debugEnabled()
}

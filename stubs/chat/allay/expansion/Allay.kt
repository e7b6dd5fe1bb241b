// Stand-in for Allay's expansion API (an in-game AI assistant plug-in): the error a tool reports.
package chat.allay.expansion

/** Thrown by a tool: the message is the answer the assistant gets instead of a result. */
class ToolException(message: String) : RuntimeException(message)

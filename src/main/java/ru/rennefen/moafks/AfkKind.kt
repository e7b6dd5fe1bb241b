package ru.rennefen.moafks

/** How a player went AFK: with /afk (or through a tool) or by standing idle. */
enum class AfkKind { MANUAL, AUTO }

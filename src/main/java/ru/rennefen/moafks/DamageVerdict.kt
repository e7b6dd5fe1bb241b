package ru.rennefen.moafks

/** What happens to damage that reaches an AFK player. */
enum class DamageVerdict {
    /** The damage lands. */
    ALLOW,

    /** The damage is cancelled. */
    CANCEL,

    /** The damage is cancelled and the player is brought out of the void. */
    RESCUE,
}

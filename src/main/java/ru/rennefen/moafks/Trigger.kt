package ru.rennefen.moafks

/**
 * Player actions that can end AFK, each switched on or off in the exit
 * triggers config.
 */
enum class Trigger {
    /** Real movement between blocks. */
    MOVE,

    /** Camera rotation without moving at all. */
    LOOK,

    /** A jump. */
    JUMP,

    /** Crouching. */
    SNEAK,

    /** Sprinting. */
    SPRINT,

    /** Speaking in chat. */
    CHAT,

    /** Running a command. */
    COMMAND,

    /** Attacking. */
    ATTACK,

    /** Interacting with the world. */
    INTERACT,

    BLOCKS,

    INVENTORY,

    DROP,

    SWAP_HANDS,

    HELD_SLOT,
    ;

    /** Whether this trigger is enabled in [triggers]. */
    fun isOn(triggers: Settings.ExitTriggers): Boolean = when (this) {
        MOVE -> triggers.move
        LOOK -> triggers.look
        JUMP -> triggers.jump
        SNEAK -> triggers.sneak
        SPRINT -> triggers.sprint
        CHAT -> triggers.chat
        COMMAND -> triggers.command
        ATTACK -> triggers.attack
        INTERACT -> triggers.interact
        BLOCKS -> triggers.blocks
        INVENTORY -> triggers.inventory
        DROP -> triggers.drop
        SWAP_HANDS -> triggers.swapHands
        HELD_SLOT -> triggers.heldSlot
    }
}

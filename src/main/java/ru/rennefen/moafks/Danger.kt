package ru.rennefen.moafks

/** Why a player may not go AFK right now, each with the message that tells them. */
enum class Danger(val message: Message) {
    COMBAT(Message.DANGER_COMBAT),
    FALLING(Message.DANGER_FALLING),
    BURNING(Message.DANGER_BURNING),
    LIQUID(Message.DANGER_LIQUID),
    TARGETED(Message.DANGER_TARGETED),
}

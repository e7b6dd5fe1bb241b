package ru.rennefen.moafks

/** Every message of the catalogues, by its key in `lang/<code>.yml`. */
enum class Message {
    PLAYERS_ONLY,
    MANUAL_DISABLED,
    MANUAL_ENTER,
    MANUAL_ENTER_REASON,
    MANUAL_ENTER_BROADCAST,
    MANUAL_ENTER_BROADCAST_REASON,
    AUTO_ENTER,
    AUTO_ENTER_BROADCAST,
    EXIT,
    EXIT_BROADCAST,
    LIMIT_WARNING,
    LIMIT_KICK,
    MOVED_TO_SAFETY,
    VOID_RESCUE,
    DANGER_COMBAT,
    DANGER_FALLING,
    DANGER_BURNING,
    DANGER_LIQUID,
    DANGER_TARGETED,
    DURATION_SECONDS,
    DURATION_MINUTES,
    DURATION_HOURS,
    USAGE,
    RELOADED,
    RELOAD_FAILED,
    LIST,
    LIST_ENTRY,
    LIST_EMPTY,
    LOCALE_INFO,
    PLAYER_NOT_FOUND,
    LANGUAGE_LIST_CHOSEN,
    LANGUAGE_LIST_AUTO,
    LANGUAGE_ENTRY,
    LANGUAGE_ENTRY_CURRENT,
    LANGUAGE_SET,
    LANGUAGE_AUTO,
    LANGUAGE_UNKNOWN,
    ;

    /** The catalogue key: the name in lower case, as `manual_enter_reason`. */
    val key: String = name.lowercase()
}

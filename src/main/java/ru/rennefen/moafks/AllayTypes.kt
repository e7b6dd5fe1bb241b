package ru.rennefen.moafks

/** The afk tool's answer: who is AFK, and whether reasons were left out of a public question. */
data class AfkWho(val players: List<AfkWhoEntry>, val reasonsHidden: Boolean)

/** The afk_rules tool's answer; seconds of parts that are turned off are null. */
data class AfkRules(
    val enabled: Boolean,
    val command: Boolean,
    val reasonLength: Int,
    val autoInSeconds: Int?,
    val kickInSeconds: Int?,
    val warningsSeconds: List<Int>,
    val sleeping: Boolean,
    val protections: List<String>,
    val refusedWhen: List<String>,
    val gainsItems: Boolean,
    val gainsExperience: Boolean,
    val endsOn: List<String>,
    val lookDegreesToEnd: Double?,
)

/** The go_afk tool's answer. */
data class WentAfk(
    val alreadyAfk: Boolean,
    val reason: String?,
    val kickInSeconds: Int?,
    val endsOn: List<String>,
)

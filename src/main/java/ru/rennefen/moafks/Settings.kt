package ru.rennefen.moafks

/**
 * Maps the older list-based `prevents` and `triggers` config entries onto the
 * current settings.
 */
fun Settings.migrate(prevents: List<String>?, triggers: List<String>?): Settings {
    var settings = this

    // A null list leaves its section untouched. An empty list turns every listed flag off.
    if (prevents != null) {
        // Any one of the five old entries turns on the single damage flag. "projectile_damage"
        // also sets projectileDamage.
        val damage = listOf("explosions", "fire", "entity_damage", "projectile_damage", "fall")
            .any { it in prevents }
        settings = settings.copy(
            protection = settings.protection.copy(
                damage = damage,
                collision = "collision" in prevents,
                projectileDamage = "projectile_damage" in prevents,
                hunger = "hunger" in prevents,
                mobTarget = "mob_target" in prevents,
            ),
        )
    }

    if (triggers != null) {
        // The single old "move" entry drives all five movement triggers.
        val move = "move" in triggers
        // "combat" maps to attack. Triggers the old list had no entry for keep their current
        // values.
        settings = settings.copy(
            exitTriggers = settings.exitTriggers.copy(
                move = move,
                look = move,
                jump = move,
                sneak = move,
                sprint = move,
                chat = "chat" in triggers,
                command = "command" in triggers,
                attack = "combat" in triggers,
            ),
        )
    }

    return settings
}

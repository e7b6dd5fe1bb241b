package ru.rennefen.moafks

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/** Tracks players flagged through `vanished` metadata. */
class Vanish {
  private val vanished = ConcurrentHashMap.newKeySet<UUID>()

  fun check(player: Player): Boolean {
    // Any metadata value reading true counts as vanished; a player with no values is visible.
    val now = player.getMetadata(KEY).any { it.asBoolean() }

    if (now) vanished.add(player.uniqueId) else vanished.remove(player.uniqueId)

    return now
  }

  fun hidden(id: UUID): Boolean = id in vanished

  /** Re-reads the flag of every online player and returns the ones whose flag changed. */
  fun refresh(): List<Player> {
    return Bukkit.getOnlinePlayers().filter {
      val before = hidden(it.uniqueId)
      // The old state is read before check updates the set, so the comparison sees the change.
      check(it) != before
    }
  }

  fun forget(id: UUID) {
    vanished.remove(id)
  }

  private companion object {
    const val KEY = "vanished"
  }
}

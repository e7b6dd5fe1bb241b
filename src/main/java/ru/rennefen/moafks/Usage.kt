/*
 * Counts language picks and their source, AFK entries by manual or automatic kind, and total AFK
 * time in concurrent atomic counters. Each drain returns what accumulated since the previous drain
 * and resets only that counter, so periodic callers report deltas.
 */
package ru.rennefen.moafks

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Usage counters; every drain returns what was counted and resets it. */
class Usage {
  enum class Source(val key: String) {
    IP("ip"),
    CLIENT("client"),
    DEFAULT("default"),
    CHOICE("choice"),
  }

  private val languages = ConcurrentHashMap<String, AtomicInteger>()
  private val sources = ConcurrentHashMap<String, AtomicInteger>()
  private val kinds = ConcurrentHashMap<String, AtomicInteger>()
  private val entries = AtomicInteger()
  private val afkMillis = AtomicLong()

  fun language(code: String, source: Source) {
    languages.computeIfAbsent(code) { AtomicInteger() }.incrementAndGet()
    sources.computeIfAbsent(source.key) { AtomicInteger() }.incrementAndGet()
  }

  fun entered(manual: Boolean) {
    entries.incrementAndGet()
    kinds.computeIfAbsent(if (manual) "manual" else "auto") { AtomicInteger() }.incrementAndGet()
  }

  fun afk(millis: Long) {
    // Zero or negative durations are ignored.
    if (millis > 0) afkMillis.addAndGet(millis)
  }

  fun drainLanguages(): Map<String, Int> = drain(languages)

  fun drainSources(): Map<String, Int> = drain(sources)

  fun drainKinds(): Map<String, Int> = drain(kinds)

  fun drainEntries(): Int = entries.getAndSet(0)

  /** Takes out the whole minutes of AFK time, leaving the remainder for the next drain. */
  fun drainMinutes(): Int {
    val minutes = afkMillis.get() / MINUTE
    // Subtracting rather than zeroing keeps any time added after the read; 150000 ms gives 2
    // minutes and leaves 30000 ms for the next drain.
    afkMillis.addAndGet(-minutes * MINUTE)
    return minutes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
  }

  private fun drain(counters: ConcurrentHashMap<String, AtomicInteger>): Map<String, Int> {
    // Keys stay in the map after reset, so counters with nothing new since the last drain are
    // filtered out.
    return counters.entries.associate { (key, count) -> key to count.getAndSet(0) }.filterValues { it > 0 }
  }

  private companion object {
    const val MINUTE = 60_000L
  }
}

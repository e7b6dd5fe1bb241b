/*
 * Tests the pure functions in Rules with fixed inputs and no server: how far the view turned,
 * which danger applies, the warning stages, the duration messages, movement keys and detection of
 * the plug-in's own commands. A changed threshold or order in Rules shows up here.
 */
package ru.rennefen.moafks

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `the view turns past the degrees on either axis, yaw wrapping`() {
        // Yaw wraps at 360, so turning from 359 to 1 is 2 degrees, well under 30.
        assertFalse(Rules.turned(359f, 0f, 1f, 0f, 30.0))
        // From 350 to 21 is 31 degrees across the wrap, past the limit.
        assertTrue(Rules.turned(350f, 0f, 21f, 0f, 30.0))
        assertTrue(Rules.turned(0f, 0f, 0f, 31f, 30.0))
        // Exactly 30 degrees on either axis does not count; the limit must be passed.
        assertFalse(Rules.turned(0f, 0f, 30f, -30f, 30.0))
        // 751 minus two whole turns is 31, past the limit.
        assertTrue(Rules.turned(0f, 0f, 720f + 31f, 0f, 30.0))
    }

    @Test
    fun `the first danger that applies, each behind its switch`() {
        val calm = Situation(null, 0f, true, false, false, 0, 0, false, false, false)
        val on = Settings.AntiAbuse()
        val off = Settings.AntiAbuse(0, false, false, false, false)
        // Under the default AntiAbuse, 10 gives no danger while 9 gives COMBAT, which also
        // outranks being in water.
        assertNull(Rules.danger(calm.copy(inCombat = 10), on))
        assertEquals(Danger.COMBAT, Rules.danger(calm.copy(inCombat = 9, inWater = true), on))
        val falling = calm.copy(onGround = false, fallDistance = 1f)
        // Falling needs both being off the ground and a fall distance. It outranks burning, and
        // riding a vehicle rules it out.
        assertEquals(Danger.FALLING, Rules.danger(falling.copy(fireTicks = 1), on))
        assertNull(Rules.danger(falling.copy(inVehicle = true), on))
        assertNull(Rules.danger(calm.copy(fallDistance = 1f), on))
        assertNull(Rules.danger(calm.copy(onGround = false), on))
        // Together these cases give the order COMBAT, FALLING, BURNING, LIQUID, TARGETED.
        assertEquals(Danger.BURNING, Rules.danger(calm.copy(fireTicks = 1, inWater = true), on))
        assertEquals(Danger.LIQUID, Rules.danger(calm.copy(inWater = true, targeted = true), on))
        assertEquals(Danger.TARGETED, Rules.danger(calm.copy(targeted = true), on))
        val all = Situation(0, 1f, false, true, false, 1, 1, true, true, true)
        // With every switch off, no danger is reported even when all conditions hold.
        assertNull(Rules.danger(all, off))
    }

    @Test
    fun `each warning stage shows once, the ones passed over skipped`() {
        // warned is shared by all the calls below and records the stages already shown.
        val warned = mutableSetOf<Int>()
        val stages = listOf(60, 30, 10)
        assertNull(Rules.warning(61, stages, warned))
        // At 25 seconds left, both 60 and 30 have been passed; only the nearest, 30, is returned,
        // and 60 is skipped for good.
        assertEquals(30L, Rules.warning(25, stages, warned))
        // At 20 no new stage has been reached, and 30 is already in warned.
        assertNull(Rules.warning(20, stages, warned))
        assertEquals(10L, Rules.warning(10, stages, warned))
        assertNull(Rules.warning(0, stages, warned))
    }

    @Test
    fun `durations in seconds, minutes or hours`() {
        // Under 60 seconds only seconds are shown, under 3600 minutes and seconds, and from there
        // hours and minutes. For example, 3725 is 1 hour, 2 minutes and 5 seconds, and the 5
        // seconds are dropped.
        assertEquals(Message.DURATION_SECONDS to mapOf("seconds" to "59"), Rules.duration(59))
        assertEquals(Message.DURATION_MINUTES to mapOf("minutes" to "1", "seconds" to "0"), Rules.duration(60))
        assertEquals(Message.DURATION_MINUTES to mapOf("minutes" to "59", "seconds" to "59"), Rules.duration(3599))
        assertEquals(Message.DURATION_HOURS to mapOf("hours" to "1", "minutes" to "2"), Rules.duration(3725))
    }

    @Test
    fun `keys stand for their triggers, any direction for move`() {
        // Pressing two direction keys together still yields a single MOVE, followed by JUMP, SNEAK
        // and SPRINT in that order.
        assertEquals(emptyList<Trigger>(), Rules.inputTriggers(false, false, false, false, false, false, false))
        assertEquals(listOf(Trigger.MOVE), Rules.inputTriggers(false, true, false, false, false, false, false))
        assertEquals(
            listOf(Trigger.MOVE, Trigger.JUMP, Trigger.SNEAK, Trigger.SPRINT),
            Rules.inputTriggers(true, false, true, false, true, true, true),
        )
    }

    @Test
    fun `own commands are afk and moafks in any case, with or without the prefix`() {
        // Case and surrounding spaces do not matter, and the moafks: prefix is allowed. A space
        // after the slash, another prefix, a missing slash or a longer name all fail.
        listOf("/afk", "/AFK brb", " /moafks:afk ", "/MoAfks list", "/moafks:moafks reload")
            .forEach { assertTrue(Rules.isOwnCommand(it), it) }
        listOf("/afks", "/help afk", "afk", "/moafks:help", "/other:afk", "/ afk")
            .forEach { assertFalse(Rules.isOwnCommand(it), it) }
    }
}

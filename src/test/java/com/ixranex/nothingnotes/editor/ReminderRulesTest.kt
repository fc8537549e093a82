/*
 * Pins down two helpers that reminders rest on: ReminderTimes keeps times as one comma-joined
 * string, and DateFinder pulls future dates out of note text, each with its line.
 */
package com.ixranex.nothingnotes.editor

import com.ixranex.nothingnotes.util.DateFinder
import com.ixranex.nothingnotes.util.ReminderTimes
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules reminders rest on: the stored times, and the dates found in a note's text. */
class ReminderRulesTest {
    private val now = LocalDateTime.of(2026, 12, 16, 10, 0) // a Wednesday

    @Test
    fun storedTimesStaySortedDistinctAndPositive() {
        val raw = ReminderTimes.format(listOf(300L, 100L, 0L, -5L, 300L))
        assertEquals("100,300", raw)
        assertEquals(listOf(100L, 300L), ReminderTimes.parse("300, junk,100;0"))
        assertEquals("100,200,300", ReminderTimes.add(raw, 200))
        assertEquals("300", ReminderTimes.remove(raw, 100))
        // A time equal to now counts as passed: pruning at 100 removes 100, and next at 300 finds
        // nothing later, so it returns 0.
        assertEquals("300", ReminderTimes.pruned(raw, now = 100))
        assertEquals(300L, ReminderTimes.next(raw, now = 150))
        assertEquals(0L, ReminderTimes.next(raw, now = 300))
    }

    @Test
    fun datesComeWithTheirLinePassedOnesRollOnAndBareNumbersAreNotTimes() {
        val found = DateFinder.find(
            "Dentist tomorrow at 5pm\nCall at 9am\nScore was 10:30\nTrip on 12 March\nOld 2020-01-01\nin 2 hours", now,
        )
        // In time order: "in 2 hours" is noon today; 9am has passed by 10:00, so it rolls to
        // tomorrow; 12 March rolls to 2027 at 9:00. The bare 10:30 and the 2020 date give nothing.
        assertEquals(
            listOf(
                LocalDateTime.of(2026, 12, 16, 12, 0),
                LocalDateTime.of(2026, 12, 17, 9, 0),
                LocalDateTime.of(2026, 12, 17, 17, 0),
                LocalDateTime.of(2027, 3, 12, 9, 0),
            ),
            found.map { it.at },
        )
        assertEquals("Dentist tomorrow at 5pm", found[2].context)
    }
}

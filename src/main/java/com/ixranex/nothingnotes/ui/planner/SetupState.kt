/*
 * Holds the plan setup screen's whole state as one immutable value, with getters derived from the
 * parsed plan, the preview and the calendar list.
 */
package com.ixranex.nothingnotes.ui.planner

import com.ixranex.nothingnotes.planner.CalendarInfo
import com.ixranex.nothingnotes.planner.ParsedPlan
import com.ixranex.nothingnotes.planner.PlanScheduler
import com.ixranex.nothingnotes.planner.ScheduledTopic
import com.ixranex.nothingnotes.planner.SyncResult
import java.time.LocalDate

/**
 * Times of day are minutes after midnight, so 19 * 60 = 1140 means 19:00 and 8 * 60 = 480 means
 * 08:00; startDate takes today's date when the object is built without one.
 */
data class SetupState(
    val noteId: Long = 0,
    val noteTitle: String = "",
    val loading: Boolean = true,
    val parsed: ParsedPlan? = null,
    val preview: List<ScheduledTopic> = emptyList(),
    val startDate: LocalDate = LocalDate.now(),
    val calendars: List<CalendarInfo> = emptyList(),
    val calendarId: Long? = null,
    val startMinute: Int = 19 * 60,
    val durationMinutes: Int = 60,
    val reminderMinutes: Int = 30,
    val dailyDigest: Boolean = true,
    val digestMinute: Int = 8 * 60,
    val skipWeekends: Boolean = false,
    val preAlertMinutes: Int = 15,
    val glyphTimer: Boolean = true,
    /** Non-null when this note already has a synced plan. */
    val existingPlanId: Long? = null,
    val syncing: Boolean = false,
    val result: SyncResult? = null,
    val error: String? = null,
) {
    /**
     * Yields an empty string when calendarId is null or matches no listed calendar; with duplicate
     * ids the first match wins.
     */
    val calendarName: String get() = calendars.firstOrNull { it.id == calendarId }?.displayName.orEmpty()
    /**
     * Computed again on every read from the current preview.
     */
    val lastDay: LocalDate? get() = PlanScheduler.lastDay(preview)
    /** True once the note has been read and holds at least one topic to plan. */
    val hasPlan: Boolean get() = parsed?.isEmpty == false
}

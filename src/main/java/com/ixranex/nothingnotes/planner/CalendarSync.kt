/*
 * Writes plan items to the Android calendar provider as events, each with at most one alert
 * reminder. Every public call first checks both calendar permissions and wraps provider work in
 * runCatching, so failures come back as an empty list, null, false or a silent no-op rather than
 * an exception. insertEvent and updateEvent both build the row through eventValues and then call
 * setReminder, which replaces any reminders already on the event. updateEvent reads the id from
 * item.eventId, so the id that insertEvent returns must be kept for later updates and deletes.
 */
package com.ixranex.nothingnotes.planner

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import java.time.LocalDate
import java.util.TimeZone

/**
 * Writes plan items to the device calendar as events with reminders.
 */
object CalendarSync {

    /**
     * The pair hasPermission checks, so both should be requested together.
     */
    val PERMISSIONS = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    /**
     * Starts the last description line, followed by plan id and item fingerprint separated by
     * colons.
     */
    private const val MARKER = "#nnplan"

    /**
     * True only when read and write are both granted, and every provider call below is gated on
     * it.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /** Selectable writable calendars; Google ones listed first, read-only ones dropped. */
    fun calendars(context: Context): List<CalendarInfo> {
        if (!hasPermission(context)) return emptyList()
        // Order matters: the cursor reads below use indices 0 to 6 in this array's order.
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        val out = mutableListOf<CalendarInfo>()
        // A query failure is swallowed, and any rows already added stay in out.
        runCatching {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI, projection,
                "${CalendarContract.Calendars.VISIBLE} = 1", null, null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // Drops calendars below contributor access, such as read-only or
                    // free/busy-only ones, since events can't be written there.
                    if (c.getInt(6) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                    // Null text columns get fallbacks, so CalendarInfo never holds null strings.
                    out += CalendarInfo(
                        id = c.getLong(0),
                        displayName = c.getString(1) ?: "Calendar",
                        accountName = c.getString(2) ?: "",
                        accountType = c.getString(3) ?: "",
                        color = c.getInt(4),
                        isPrimary = c.getInt(5) == 1,
                    )
                }
            }
        }
        // Google calendars come first, then primary ones, then by case-sensitive display name, so
        // a primary local calendar still sorts after any non-primary Google calendar.
        return out.sortedWith(
            compareByDescending<CalendarInfo> { it.isGoogle }
                .thenByDescending { it.isPrimary }
                .thenBy { it.displayName },
        )
    }

    /** The first Google calendar, or else the first calendar available. */
    fun defaultCalendar(context: Context): CalendarInfo? =
        calendars(context).firstOrNull { it.isGoogle } ?: calendars(context).firstOrNull()

    /** Create the event and its alarm. Returns the new event id, or null on failure. */
    fun insertEvent(context: Context, plan: Plan, item: PlanItem, noteTitle: String): Long? {
        if (!hasPermission(context)) return null
        return runCatching {
            // If the provider returns no URI, this returns null from insertEvent itself.
            val uri = context.contentResolver.insert(
                CalendarContract.Events.CONTENT_URI, eventValues(plan, item, noteTitle),
            ) ?: return null
            val eventId = ContentUris.parseId(uri)
            // setReminder swallows its own errors, so the event id is returned even when no alarm
            // was written.
            setReminder(context, eventId, plan.reminderMinutes)
            eventId
        }.getOrNull()
    }

    /** Update an event in place and reset its reminder. */
    fun updateEvent(context: Context, plan: Plan, item: PlanItem, noteTitle: String): Boolean {
        // An item that was never inserted reports false without touching the provider.
        val eventId = item.eventId ?: return false
        if (!hasPermission(context)) return false
        return runCatching {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            // Writes every column from eventValues, including the nulled ones, so an item
            // switching between single-day and multi-day loses its old end time or recurrence.
            val updated = context.contentResolver.update(uri, eventValues(plan, item, noteTitle), null, null)
            // Zero updated rows means no event matched, so the reminder is left alone and false is
            // returned.
            if (updated > 0) setReminder(context, eventId, plan.reminderMinutes)
            updated > 0
        }.getOrDefault(false)
    }

    fun deleteEvent(context: Context, eventId: Long) {
        if (!hasPermission(context)) return
        runCatching {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            context.contentResolver.delete(uri, null, null)
        }
    }

    fun deleteEvents(context: Context, eventIds: Collection<Long>) {
        // Each id is deleted on its own, and since deleteEvent swallows errors, one failure
        // doesn't stop the rest.
        eventIds.forEach { deleteEvent(context, it) }
    }

    private fun eventValues(plan: Plan, item: PlanItem, noteTitle: String): ContentValues {
        // The default zone at write time is stored as EVENT_TIMEZONE, so the event keeps its
        // wall-clock start in that zone.
        val tz = TimeZone.getDefault()
        val start = epochDayAtMinute(item.epochDay, plan.startMinute, tz)
        return ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, plan.calendarId)
            put(CalendarContract.Events.TITLE, item.topic)
            put(
                CalendarContract.Events.DESCRIPTION,
                buildString {
                    // The parent and note lines are left out when blank, while the block label and
                    // marker line are always written.
                    if (item.parent.isNotBlank()) append("${item.parent} → ${item.topic}").append('\n')
                    append(item.blockLabel).append('\n')
                    if (noteTitle.isNotBlank()) append("From note: $noteTitle").append('\n')
                    append("$MARKER:${plan.id}:${item.fingerprint}")
                },
            )
            put(CalendarContract.Events.EVENT_TIMEZONE, tz.id)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.HAS_ALARM, 1)
            put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT)
            put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            // With spanDays 3 and 45 minutes, this writes DURATION "PT45M" and RRULE
            // "FREQ=DAILY;COUNT=3", which gives three occurrences on consecutive days.
            if (item.spanDays > 1) {
                // A multi-day item is one daily recurring event (duration + RRULE).
                put(CalendarContract.Events.DURATION, "PT${plan.durationMinutes}M")
                put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=${item.spanDays}")
                putNull(CalendarContract.Events.DTEND)
            } else {
                // For 90 minutes, the end is start plus 5,400,000 ms.
                put(CalendarContract.Events.DTEND, start + plan.durationMinutes * 60_000L)
                putNull(CalendarContract.Events.DURATION)
                putNull(CalendarContract.Events.RRULE)
            }
        }
    }

    /**
     * Deletes every reminder on the event first, so repeated updates never pile up alarms.
     */
    private fun setReminder(context: Context, eventId: Long, minutes: Int) {
        runCatching {
            // Replace whatever reminders exist, then add ours.
            context.contentResolver.delete(
                CalendarContract.Reminders.CONTENT_URI,
                "${CalendarContract.Reminders.EVENT_ID} = ?", arrayOf(eventId.toString()),
            )
            // A negative value leaves the event with no reminder at all, because the old ones are
            // already deleted.
            if (minutes < 0) return // no alarm
            context.contentResolver.insert(
                CalendarContract.Reminders.CONTENT_URI,
                ContentValues().apply {
                    put(CalendarContract.Reminders.EVENT_ID, eventId)
                    put(CalendarContract.Reminders.MINUTES, minutes)
                    put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                },
            )
        }
    }

    /**
     * With minuteOfDay 570, the time is 9:30. Values outside 0 to 1439 make atTime throw, which
     * the callers' runCatching turns into a failure result.
     */
    private fun epochDayAtMinute(epochDay: Long, minuteOfDay: Int, tz: TimeZone): Long =
        LocalDate.ofEpochDay(epochDay).atTime(minuteOfDay / 60, minuteOfDay % 60)
            .atZone(tz.toZoneId()).toInstant().toEpochMilli()

}

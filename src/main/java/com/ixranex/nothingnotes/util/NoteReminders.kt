package com.ixranex.nothingnotes.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.ixranex.nothingnotes.NotesApp

/**
 * Reminder scheduling for notes.
 *
 * A note carries the full list of its reminders as epoch millis in
 * [Note.reminders], with [Note.reminderAt] as a single-value fallback.
 *
 * Each (note, time) pair gets its own PendingIntent and request code, so a
 * single reminder can be cancelled or re-armed without touching the others.
 */
object NoteReminders {
    const val CHANNEL_ID = "note_reminders"
    const val EXTRA_NOTE_ID = "note_id"
    const val EXTRA_AT = "at"

    private const val REQUEST_BASE = 900_000

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Note reminders",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Reminders you set on a note"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * Replaces every alarm belonging to the note: cancels anything in [previous]
     * that is not still in [times], then schedules each of [times]. Passing the
     * old value is what stops a deleted or edited reminder from still firing.
     */
    fun scheduleAll(context: Context, noteId: Long, times: String, previous: String = "") {
        val next = ReminderTimes.parse(times)
        // Times still present are left to the loop below, which re-arms them in place.
        ReminderTimes.parse(previous).forEach { old ->
            if (old !in next) schedule(context, noteId, old, arm = false)
        }
        next.forEach { at -> schedule(context, noteId, at, arm = true) }
    }

    /**
     * Arms or disarms a single reminder. Disarming uses FLAG_NO_CREATE so we
     * never allocate an intent just to cancel it.
     */
    fun schedule(context: Context, noteId: Long, at: Long, arm: Boolean = at > 0L) {
        val app = context.applicationContext
        ensureChannel(app)
        val am = app.getSystemService(AlarmManager::class.java) ?: return

        val pi = pendingIntent(app, noteId, at, create = arm && at > 0L)

        // Past, zero and disarmed times all land here. A null pi means nothing was armed for this
        // pair.
        if (!(arm && at > 0L && at > System.currentTimeMillis())) {
            if (pi != null) {
                am.cancel(pi)
                pi.cancel()
            }
            return
        }

        // From Android 12, exact alarms need the user's grant. Without it the reminder fires
        // inexactly rather than not at all.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // If the grant is revoked after the check, the set throws. The failure is swallowed and
        // that reminder stays unarmed.
        runCatching {
            // pi is non-null here, because reaching this point means create was true.
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi!!)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi!!)
        }
    }

    /**
     * Drop reminders that are already in the past and re-arm the rest.
     */
    suspend fun rescheduleAll(context: Context) {
        val app = context.applicationContext
        val notes = NotesApp.get().repository.notesWithReminders()
        notes.forEach { note ->
            val raw = note.reminders.ifBlank {
                // Fall back to the single reminder column.
                note.reminderAt.toString()
            }
            val live = ReminderTimes.pruned(raw)
            NotesApp.get().repository.setReminders(note.id, live)
            // No previous list is passed, so this call only arms the times in live.
            scheduleAll(app, note.id, live)
        }
    }

    private fun pendingIntent(context: Context, noteId: Long, at: Long, create: Boolean): PendingIntent? {
        val intent = Intent(context, NoteReminderReceiver::class.java).apply {
            action = "com.ixranex.nothingnotes.NOTE_REMINDER"
            // Note id and time both go into the URI, so each reminder's intent stays distinct even
            // when request codes collide. Extras play no part in that match.
            data = Uri.parse("nothingnotes://note/$noteId/$at")
            putExtra(EXTRA_NOTE_ID, noteId)
            putExtra(EXTRA_AT, at)
        }
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE
        // Note 2 at 120_000 ms gives 900_000 + 62 + 2 = 900_064. Times in the same minute share a
        // code, and the data URI keeps them apart.
        return PendingIntent.getBroadcast(context, requestCode(noteId, at), intent, flags)
    }

    /** Stable per (note, minute). */
    private fun requestCode(noteId: Long, at: Long): Int =
        (REQUEST_BASE + (noteId * 31 + at / 60_000L)).toInt()
}

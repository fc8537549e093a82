/*
 * Handles a due note reminder: it removes the fired time from the note's stored reminders, calls
 * Glyph.flash, and, when notification permission is held, posts a notification that opens the note
 * through a deep link. The work runs on an IO coroutine under goAsync. A finally block finishes
 * the pending result on every path, including the early returns.
 */
package com.ixranex.nothingnotes.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.R
import com.ixranex.nothingnotes.planner.PlanReminders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fires when a note reminder comes due.
 */
class NoteReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val noteId = intent.getLongExtra(NoteReminders.EXTRA_NOTE_ID, 0L)
        // A missing note_id extra reads as 0, which is treated as no note, so nothing is changed
        // or shown.
        if (noteId == 0L) return

        // goAsync keeps the broadcast alive after onReceive returns so the repository work can run
        // on IO; its result is finished exactly once, in the finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = NotesApp.get().repository
                // If no note is found for the id, nothing is saved and no notification is posted.
                val note = repo.getNote(noteId) ?: return@launch
                // Drop the time that just fired; without one, prune the past times.
                val firedAt = intent.getLongExtra(NoteReminders.EXTRA_AT, 0L)
                val remaining = if (firedAt > 0L) {
                    ReminderTimes.remove(note.reminders, firedAt)
                } else {
                    ReminderTimes.pruned(note.reminders)
                }
                // The reminders are saved before the permission check, so the fired time is
                // cleared even when no notification can be shown.
                repo.setReminders(noteId, remaining)

                Glyph.flash(app)
                // Glyph.flash has already run at this point, so it happens even without
                // notification permission.
                if (!PlanReminders.hasNotificationPermission(app)) return@launch

                NoteReminders.ensureChannel(app)
                val open = Intent(app, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("nothingnotes://note/$noteId")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // The request code is the note id, so each note has one PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes it. Ids beyond the Int range are truncated by
                // toInt.
                val pi = PendingIntent.getActivity(
                    app,
                    noteId.toInt(),
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

                // Runs of whitespace become single spaces before the body is cut to 120
                // characters, so "a\n\n  b" becomes "a b".
                val body = Regex("\\s+").replace(htmlToPlain(note.content), " ").take(120)
                val notification = NotificationCompat.Builder(app, NoteReminders.CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(note.title.ifBlank { "Note reminder" })
                    .setContentText(body.ifBlank { "Tap to open" })
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                // Guard the system-server call: notify() can throw.
                runCatching {
                    // Unique per reminder -- a fixed id collapses every alarm onto one slot.
                    val id = if (firedAt > 0L) "$noteId@${firedAt / 60_000L}".hashCode() else noteId.toInt()
                    // The id hashes the note and the minute together, so two notes' reminders
                    // don't meet on one slot. Two times of a note in the same minute share an id,
                    // and a zero "at" falls back to the note id.
                    NotificationManagerCompat.from(app).notify(id, notification)
                }
            } finally {
                // This runs on every path, including return@launch and a thrown exception, so the
                // broadcast is always released.
                pending.finish()
            }
        }
    }
}

package com.ixranex.nothingnotes.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.R
import com.ixranex.nothingnotes.planner.PlanReminders

/**
 * "Stick to the notification shade": a read-only, ongoing notification that
 * holds a note's text so it is glanceable without opening the app.
 *
 * It is deliberately **not editable** -- there is no inline reply box.
 * Tapping it opens the note in the app, which is the only way to change it.
 *
 * The channel is IMPORTANCE_LOW so re-showing a note never buzzes or pops on
 * screen, and the notification is ongoing so it stays put until removed.
 */
object PinnedNotification {
    const val CHANNEL_ID = "pinned_notes"
    const val EXTRA_NOTE_ID = "note_id"
    private const val ID_OFFSET = 500_000

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Notes on the shade", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Notes you have stuck to the notification shade"
                setShowBadge(false)
            }
        )
    }

    fun show(context: Context, noteId: Long, title: String, body: String) {
        val app = context.applicationContext
        // Without notification permission this returns quietly: nothing is shown and no channel is
        // created.
        if (!PlanReminders.hasNotificationPermission(app)) return
        ensureChannel(app)

        // Tap -> open the note in the app (the only editing surface).
        val open = Intent(app, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("nothingnotes://note/$noteId")
            // CLEAR_TOP removes anything above an existing MainActivity rather than stacking
            // another copy.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Sharing noteId.toInt() as request code with unpinPi is fine, because activity and
        // broadcast intents never match each other.
        val openPi = PendingIntent.getActivity(
            app, noteId.toInt(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val unpinIntent = Intent(app, UnpinNotificationReceiver::class.java).apply {
            // The per-note URI keeps each note's unpin intent separate, so one note's UNPIN never
            // carries another's id.
            data = Uri.parse("nothingnotes://unpin/$noteId")
            putExtra(EXTRA_NOTE_ID, noteId)
        }
        val unpinPi = PendingIntent.getBroadcast(
            app, noteId.toInt(), unpinIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Runs of whitespace, newlines included, become one space, so "a\n\n  b" shows as "a b".
        // The collapsed line shows 120 chars and the expanded view 1000.
        val fullBody = body.replace(Regex("\\s+"), " ").trim()
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title.ifBlank { "Note" })
            .setContentText(fullBody.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(fullBody.take(1000)))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)            // stays pinned until unpinned
            .setSilent(true)             // re-shows never buzz or pop on screen
            .setContentIntent(openPi)
            .addAction(0, "UNPIN", unpinPi)
            .build()

        runCatching {
            // Note 7 becomes notification id 500_007. hide must use the same formula, or the
            // notification cannot be removed.
            NotificationManagerCompat.from(app).notify(ID_OFFSET + noteId.toInt(), notification)
        }
    }

    fun hide(context: Context, noteId: Long) {
        runCatching {
            NotificationManagerCompat.from(context.applicationContext).cancel(ID_OFFSET + noteId.toInt())
        }
    }

    /** Re-shows every stuck-to-shade note. */
    suspend fun restoreAll(context: Context) {
        val app = context.applicationContext
        NotesApp.get().repository.notesPinnedToShade().forEach { note ->
            show(app, note.id, note.title, htmlToPlain(note.content))
        }
    }
}

package com.ixranex.nothingnotes.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

/**
 * Fires when the phone enters or leaves a note's place (see [PlaceReminders]). On arrival it hands
 * the note to [NoteReminderReceiver], which posts the same notification a time reminder does; with
 * no fired time it only drops reminder times already past. Leaving does nothing.
 */
class PlaceReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) return
        val noteId = intent.getLongExtra(NoteReminders.EXTRA_NOTE_ID, 0L)
        if (noteId == 0L) return
        context.sendBroadcast(
            Intent(context, NoteReminderReceiver::class.java).putExtra(NoteReminders.EXTRA_NOTE_ID, noteId)
        )
    }
}

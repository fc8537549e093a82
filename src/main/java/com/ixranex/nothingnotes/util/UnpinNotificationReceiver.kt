/*
 * Reads a note id from the broadcast, ignores id 0, then on the IO dispatcher clears the note's
 * shade pin in the repository and hides its pinned notification.
 */
package com.ixranex.nothingnotes.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixranex.nothingnotes.NotesApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Unpins a note from the shade and hides its pinned notification. */
class UnpinNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(PinnedNotification.EXTRA_NOTE_ID, 0L)
        // 0L is the fallback when the extra is missing, so it means no note.
        if (id == 0L) return
        val appContext = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NotesApp.get().repository.setShadePinned(id, false)
                PinnedNotification.hide(appContext, id)
            } finally {
                // Runs in finally so the goAsync broadcast is released even if unpinning throws.
                pending.finish()
            }
        }
    }
}

package com.ixranex.nothingnotes.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.R
import com.ixranex.nothingnotes.data.Note

/**
 * Pin an individual note to the home screen as an app shortcut.
 *
 * Returns true when the pin request was sent to the launcher. Note that true
 * does not guarantee the shortcut appears: launchers differ on whether they
 * honor pinning.
 */
fun pinNoteToHomeScreen(context: Context, note: Note): Boolean {
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false

    val title = note.title.ifBlank { "Untitled" }
    val open = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("nothingnotes://note/${note.id}")
        // CLEAR_TASK drops any existing app task, so the shortcut opens the note on a fresh stack.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }

    // The id depends only on the note, so pinning the same note again targets the same shortcut
    // instead of adding another.
    val shortcut = ShortcutInfoCompat.Builder(context, "note-${note.id}")
        .setShortLabel(title.take(20))
        .setLongLabel(title.take(40))
        .setIcon(IconCompat.createWithResource(context, R.drawable.ic_note_shortcut))
        .setIntent(open)
        .build()

    return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
}

package com.ixranex.nothingnotes.util

import android.content.Context
import android.content.Intent

/**
 * Sends a note to another app as plain text through the system's share sheet: the title, a blank
 * line, then the body. A blank title sends the body alone.
 */
fun shareNote(context: Context, title: String, body: String) {
    val text = listOf(title.trim(), body.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title.trim())
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser is started from whatever context the caller has, so it needs its own task.
    context.startActivity(Intent.createChooser(send, "Share note").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

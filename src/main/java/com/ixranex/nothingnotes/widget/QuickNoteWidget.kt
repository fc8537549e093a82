package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class QuickNoteWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snap = noteSnapshotJson()
        // Seeding must precede provideContent, or QuickNoteContent could compose before its
        // snapshot exists.
        seedSnapshot(context, id, snap)
        // The content reads the seeded snapshot rather than capturing it.
        provideContent {
            QuickNoteContent()
        }
    }

    companion object {
        /** Re-render the live instance after the note changes. */
        suspend fun push(context: Context) {
            // QuickNoteWidget keeps no per-instance state, so a new instance is enough for this
            // push.
            pushSnapshot(context, QuickNoteWidget(), noteSnapshotJson())
        }
    }
}

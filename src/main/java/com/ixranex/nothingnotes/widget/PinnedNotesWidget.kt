package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class PinnedNotesWidget : GlanceAppWidget() {

    /**
     * Exact mode composes separately for each size the widget is shown at.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Seed the snapshot before providing content so the first frame already has data.
        seedSnapshot(context, id, noteSnapshotJson())
        provideContent { NotesWidgetContent() }
    }

    companion object {
        suspend fun push(context: Context) {
            pushSnapshot(context, PinnedNotesWidget(), noteSnapshotJson())
        }
    }
}

package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class UpNextWidget : GlanceAppWidget() {

    /**
     * Exact mode composes the content for each size the launcher reports.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = buildPlannerData()
        val payload = data.encode()
        // The snapshot is stored before composing so the first frame has data.
        seedSnapshot(context, id, payload)
        provideContent { UpNextContent() }
    }
}

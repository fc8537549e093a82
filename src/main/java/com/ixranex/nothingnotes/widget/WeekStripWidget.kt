package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/**
 * Week strip widget. Before rendering, the current planner data is encoded
 * and seeded as a snapshot into this widget instance's state.
 */
class WeekStripWidget : GlanceAppWidget() {

    /**
     * Exact sizing lets Root read the host's real size.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = buildPlannerData()
        val bytes = encode(data)
        // Seeded before provideContent so the first composition reads this fresh snapshot.
        seedSnapshot(context, id, bytes)
        provideContent { Root() }
    }
}

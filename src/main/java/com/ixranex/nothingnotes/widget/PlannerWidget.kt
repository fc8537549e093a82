package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/**
 * Planner widget. Seeds the encoded planner snapshot for this instance
 * before handing the content over to Glance.
 */
class PlannerWidget : GlanceAppWidget() {

    /**
     * Exact mode renders once for each size the host reports.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snap = encode(buildPlannerData())
        // Seed before provideContent so the first composition already finds this instance's
        // snapshot.
        seedSnapshot(context, id, snap)
        // The content reads the seeded snapshot rather than capturing it.
        provideContent {
            PlannerContent()
        }
    }
}

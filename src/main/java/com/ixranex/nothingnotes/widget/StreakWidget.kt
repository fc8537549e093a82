package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/**
 * Streak widget. Renders from the same buildPlannerData() snapshot the
 * planner widget uses.
 */
class StreakWidget : GlanceAppWidget() {
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Same encoding as the planner widget, so both read one snapshot format.
        val snap = encode(buildPlannerData())
        // Seed before provideContent so StreakContent finds the snapshot on first composition.
        seedSnapshot(context, id, snap)
        // The content reads the seeded snapshot rather than capturing it.
        provideContent {
            StreakContent()
        }
    }
}

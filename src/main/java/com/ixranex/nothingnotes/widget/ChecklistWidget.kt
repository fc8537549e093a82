package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class ChecklistWidget : GlanceAppWidget() {

    /**
     * Content is laid out for each exact size the widget is given.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val json = buildChecklistJson()
        // Seeded before provideContent, so the first composition sees current checklists.
        seedSnapshot(context, id, json)
        provideContent { ChecklistWidgetContent() }
    }

    companion object {
        /** Pushes the current checklists to the widget. */
        suspend fun push(context: Context) {
            pushSnapshot(context, ChecklistWidget(), buildChecklistJson())
        }
    }
}

/*
 * Connects Android's app-widget broadcasts to the one PinnedNotesWidget held by this receiver.
 */
package com.ixranex.nothingnotes.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PinnedNotesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PinnedNotesWidget()
}

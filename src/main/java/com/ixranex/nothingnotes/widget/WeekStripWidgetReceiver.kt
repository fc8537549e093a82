/*
 * Connects the WeekStripWidget Glance widget to Android's app-widget broadcasts through this
 * receiver.
 */
package com.ixranex.nothingnotes.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WeekStripWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The Glance receiver base class uses this instance for widget updates.
     */
    override val glanceAppWidget: GlanceAppWidget = WeekStripWidget()
}

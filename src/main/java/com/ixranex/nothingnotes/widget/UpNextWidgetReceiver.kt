package com.ixranex.nothingnotes.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver for the up-next countdown widget. */
class UpNextWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Every instance of this receiver's widget renders UpNextWidget.
     */
    override val glanceAppWidget: GlanceAppWidget = UpNextWidget()
}

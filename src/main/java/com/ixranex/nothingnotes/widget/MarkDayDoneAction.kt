/*
 * Glance click action that marks today's plans done in the database, then refreshes the planner
 * widgets.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.ixranex.nothingnotes.NotesApp
import java.time.LocalDate

class MarkDayDoneAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Today is taken as the device's local date, expressed as an epoch day.
        NotesApp.get().database.planDao().markDayDone(LocalDate.now().toEpochDay())
        pushPlannerWidgets(context)
    }
}

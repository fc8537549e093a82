/*
 * Handles a tap on a planner item: flips its done flag through the plan DAO, then redraws the
 * planner widgets, returning silently when the id is missing or the item is gone.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.ixranex.nothingnotes.NotesApp

/** Tapping a topic directly on the home screen marks it done / undone. */
class ToggleTopicAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = parameters[itemId] ?: return
        val dao = NotesApp.get().database.planDao()
        val item = dao.getItem(id) ?: return
        // Negates the freshly read flag, so repeated taps alternate between done and undone.
        dao.setDone(id, !item.done)
        pushPlannerWidgets(context)
    }

    companion object {
        val itemId = ActionParameters.Key<Long>("plan_item_id")
    }
}

/*
 * Moves a widget instance to the previous or next checklist page when a pager arrow is tapped. It
 * rebuilds the page list from the repository and finds the current page with the same fallback
 * order as ChecklistWidgetContent. It stores the target page's key and note id in Glance state,
 * then redraws that instance.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

/**
 * Steps `delta` through the checklist pages (wrapping) and stores the selection
 * in this widget instance's state.
 */
class CycleChecklistAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Without a delta parameter the tap does nothing.
        val step = parameters[delta] ?: return
        val lists = parseChecklists(buildChecklistJson())
        // With zero or one page there is nowhere to step to, so neither the state nor the widget
        // is updated.
        if (lists.size <= 1) return

        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            // Find where the pinned (or latest) checklist sits, then step from there.
            val pinned = prefs[CHECKLIST_PAGE_KEY]
            val pinnedNote = prefs[CHECKLIST_NOTE_ID] ?: 0L
            val current = lists.indexOfFirst { it.key == pinned }
                .takeIf { it >= 0 }
                ?: lists.indexOfFirst { it.noteId == pinnedNote }
                    .takeIf { it >= 0 }
                ?: lists.indices.maxByOrNull { lists[it].updatedAt } ?: 0
            val size = lists.size
            // Adding size again keeps negative steps in range. For example, current 0, step -1 and
            // size 3 gives (-1 + 3) % 3 = 2, the last page.
            val target = ((current + step) % size + size) % size
            prefs.toMutablePreferences().apply {
                this[CHECKLIST_PAGE_KEY] = lists[target].key
                // The note id is stored as well, so if this exact page disappears the widget can
                // still land on the same note.
                this[CHECKLIST_NOTE_ID] = lists[target].noteId
            }
        }
        // Redraws this instance so the new selection shows.
        ChecklistWidget().update(context, glanceId)
    }

    companion object {
        val delta = ActionParameters.Key<Int>("delta")
    }
}

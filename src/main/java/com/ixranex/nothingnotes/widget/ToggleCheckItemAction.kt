package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.util.Checklist

/**
 * Tap a checkbox item: toggle it, save, then seed the widget state and push.
 * [listId] == 0 means a note page; otherwise it identifies a standalone
 * checklist. Note widgets are refreshed afterwards.
 */
class ToggleCheckItemAction : ActionCallback {
    override suspend fun onAction(
        context: Context, glanceId: GlanceId, parameters: ActionParameters,
    ) {
        // A tap without a note id or item index does nothing.
        val noteId = parameters[noteId] ?: return
        val index = parameters[itemIndex] ?: return
        // An absent list id falls back to 0, which selects the note page.
        val listId = parameters[listId] ?: 0L
        val repo = NotesApp.get().repository

        if (listId != 0L) {
            val list = repo.subListById(listId) ?: return
            val updated = Checklist.toggle(list.items, index)
            // When toggling changes nothing, skip the save and every widget refresh.
            if (updated == list.items) return
            repo.updateSubListItems(listId, updated)
        } else {
            val note = repo.getNote(noteId) ?: return
            val updated = Checklist.toggle(note.content, index)
            if (updated == note.content) return
            repo.saveNote(note.copy(content = updated))
        }

        // Seed the current page key and note id into the widget state.
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs: Preferences ->
            prefs.toMutablePreferences().apply {
                // The key pairs note and list, e.g. "12:0" for note 12's own page and "12:5" for
                // list 5.
                this[CHECKLIST_PAGE_KEY] = "$noteId:$listId"
                this[CHECKLIST_NOTE_ID] = noteId
            }
        }
        // Push only after the state is written, so the redraw reads the seeded page.
        push(context)
        refreshNoteWidgets(context)   // keep the notes widget's copy in sync
    }

    private suspend fun push(context: Context) {
        ChecklistWidget.push(context)
    }

    companion object {
        val noteId = ActionParameters.Key<Long>("note_id")
        val listId = ActionParameters.Key<Long>("list_id")
        val itemIndex = ActionParameters.Key<Int>("item_index")
    }
}

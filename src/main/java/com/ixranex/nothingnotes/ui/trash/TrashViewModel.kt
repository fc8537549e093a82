/*
 * Shows the trashed notes to the trash screen as a StateFlow and runs restore and permanent-delete
 * actions in viewModelScope, refreshing the note widgets after each change.
 */
package com.ixranex.nothingnotes.ui.trash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.NotesRepository
import com.ixranex.nothingnotes.planner.PlanRepository
import com.ixranex.nothingnotes.ui.editor.UndoStore
import com.ixranex.nothingnotes.widget.refreshNoteWidgets
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TrashViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast assumes the Application is NotesApp, and construction throws if it is not.
     */
    private val repo: NotesRepository = (app as NotesApp).repository
    private val plans: PlanRepository = (app as NotesApp).planRepository

    /**
     * Starts as an empty list, and keeps the upstream alive for 5 seconds after the last collector
     * leaves.
     */
    val notes: StateFlow<List<Note>> = repo.trashNotes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun restore(note: Note) {
        viewModelScope.launch {
            repo.restoreFromTrash(note.id)
            refreshNoteWidgets(getApplication())
        }
    }

    fun deleteForever(note: Note) {
        viewModelScope.launch {
            // Also remove the note's planner task before deleting the note.
            plans.deletePlanForNote(note.id)
            // This runs after the plan removal inside the same coroutine.
            repo.permanentlyDelete(note.id)
            UndoStore.forgetAsync(getApplication(), note.id)
            // This runs last, so widgets refresh after the data change.
            refreshNoteWidgets(getApplication())
        }
    }
}

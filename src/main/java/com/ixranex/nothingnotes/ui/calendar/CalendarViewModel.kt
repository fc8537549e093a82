/*
 * Exposes the repository's visible notes to the calendar screen as a StateFlow that starts as an
 * empty list and follows repository updates.
 */
package com.ixranex.nothingnotes.ui.calendar

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.NotesRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class CalendarViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: NotesRepository = (app as NotesApp).repository
    /**
     * WhileSubscribed(5000) keeps collecting for five seconds after the last observer leaves, so a
     * quick rotation does not restart the upstream flow.
     */
    val notes: StateFlow<List<Note>> = repo.visibleNotes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
}

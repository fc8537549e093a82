/*
 * Publishes the home screen's note list as a StateFlow that follows the selected folder and the
 * search query, and passes note edits on to the repository. Picking a folder swaps the source note
 * stream, and each new value from the notes, folders, query or checklists re-runs the filter on
 * Dispatchers.Default. Every edit runs in viewModelScope and refreshes the note widgets only after
 * the repository call returns.
 */
package com.ixranex.nothingnotes.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.htmlToPlain
import com.ixranex.nothingnotes.widget.refreshNoteWidgets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException unless the Application instance is NotesApp.
     */
    private val repo = (app as NotesApp).repository
    /**
     * Null selects all visible notes instead of one folder's notes.
     */
    private val _selectedFolder = MutableStateFlow<Long?>(null)
    private val _query = MutableStateFlow("")

    val uiState: StateFlow<HomeUiState> =
        _selectedFolder
            .flatMapLatest { folderId ->
                val notesFlow = if (folderId == null) repo.visibleNotes else repo.notesInFolder(folderId)
                // combine waits until all four flows have emitted once, then rebuilds the state
                // whenever any one of them emits.
                combine(notesFlow, repo.visibleFolders, _query, repo.allSubLists) { notes, folders, query, subLists ->
                    val filtered = if (query.isBlank()) notes else {
                        // Match on checklist-item text, title, tags or the note's plain-text body.
                        val listHits = subLists.filter { it.items.contains(query, ignoreCase = true) }.map { it.noteId }.toSet()
                        // Drops cached text for notes that left the list before the filter reads
                        // the cache.
                        plainText.keepOnly(notes)
                        notes.filter {
                            it.id in listHits ||
                                it.title.contains(query, ignoreCase = true) ||
                                it.tags.contains(query, ignoreCase = true) ||
                                plainText.of(it).contains(query, ignoreCase = true)
                        }
                    }
                    // The state carries the current folder id and query, so the UI reflects
                    // exactly what was filtered.
                    HomeUiState(filtered, folders, folderId, query)
                }
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeUiState())

    /** Note body → plain search text, recomputed only when [Note.content] changes. */
    private val plainText = PlainTextCache()

    /**
     * Keyed by note id, storing the content's hashCode beside the converted text, so unchanged
     * bodies skip htmlToPlain.
     */
    private class PlainTextCache {
        private val byNote = HashMap<Long, Pair<Int, String>>()
        fun of(note: Note): String {
            val hash = note.content.hashCode()
            byNote[note.id]?.let { if (it.first == hash) return it.second }
            val plain = note.content.htmlToPlain()
            byNote[note.id] = hash to plain
            return plain
        }
        fun keepOnly(notes: List<Note>) {
            // Pruning runs only when the cache outgrows the list: with 12 cached entries and 10
            // notes, only those 10 ids are kept.
            if (byNote.size <= notes.size) return
            val alive = notes.map { it.id }.toHashSet()
            byNote.keys.retainAll(alive)
        }
    }

    fun selectFolder(id: Long?) { _selectedFolder.value = id }
    fun setQuery(q: String) { _query.value = q }

    /**
     * The widget refresh waits for the delete to finish, so widgets read the updated data.
     */
    fun deleteNote(note: Note) {
        viewModelScope.launch {
            repo.deleteNote(note)
            refreshNoteWidgets(getApplication())
        }
    }
    fun restoreNote(note: Note) {
        viewModelScope.launch {
            repo.restoreNote(note)
            refreshNoteWidgets(getApplication())
        }
    }

    fun togglePin(note: Note) {
        viewModelScope.launch {
            // The new pinned state is the inverse of the note's current one.
            val pinning = !note.pinned
            // Unpinned notes get the largest possible pin order.
            val order = if (pinning) repo.nextPinOrder() else Long.MAX_VALUE
            repo.saveNote(note.copy(pinned = pinning, pinOrder = order))
            refreshNoteWidgets(getApplication())
        }
    }

    /**
     * The ids are passed through in the order the UI supplies.
     */
    fun persistOrder(orderedIds: List<Long>) {
        viewModelScope.launch {
            repo.persistOrder(orderedIds)
            refreshNoteWidgets(getApplication())
        }
    }

    /** Move a note to another folder and refresh the note widgets. */
    fun moveNote(note: Note, folderId: Long?) {
        viewModelScope.launch {
            repo.saveNote(note.copy(folderId = folderId))
            refreshNoteWidgets(getApplication())
        }
    }

    /** Finds or creates today's note (NotesRepository.dailyNote), then hands its id to [onOpen]. */
    fun openToday(onOpen: (Long) -> Unit) {
        // onOpen runs on viewModelScope's main dispatcher once dailyNote returns, and is skipped
        // if the ViewModel is cleared first.
        viewModelScope.launch { onOpen(repo.dailyNote()) }
    }
}

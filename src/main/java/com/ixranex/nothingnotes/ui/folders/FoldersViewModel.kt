/*
 * Exposes the repository's folder list to the UI as a StateFlow and turns folder edits into
 * repository writes. Each edit launches a coroutine in viewModelScope, so writes run
 * asynchronously and are cancelled if the ViewModel is cleared. Results reach the UI only through
 * the repository's folders flow, and every edit except delete saves a copy of the passed Folder
 * with one field changed.
 */
package com.ixranex.nothingnotes.ui.folders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.NotesRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FoldersViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be NotesApp; any other Application type throws
     * ClassCastException when this ViewModel is created.
     */
    private val repo: NotesRepository = (app as NotesApp).repository

    /**
     * Emits an empty list until the repository's first emission, and stops collecting upstream 5
     * seconds after the last subscriber leaves.
     */
    val folders: StateFlow<List<Folder>> = repo.folders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun addFolder(name: String) {
        val trimmed = name.trim()
        // Blank names are dropped silently; "  Work " is saved as "Work".
        if (trimmed.isEmpty()) return
        viewModelScope.launch { repo.saveFolder(Folder(name = trimmed)) }
    }

    fun rename(folder: Folder, newName: String) {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch { repo.saveFolder(folder.copy(name = trimmed)) }
    }

    fun toggleLock(folder: Folder) = setLocked(folder, !folder.locked)

    /** A locked folder's notes leave the home screen until it is unlocked. */
    fun setLocked(folder: Folder, locked: Boolean) {
        viewModelScope.launch { repo.saveFolder(folder.copy(locked = locked)) }
    }

    fun delete(folder: Folder) {
        viewModelScope.launch { repo.deleteFolder(folder) }
    }

    fun setColor(folder: Folder, color: Int) {
        viewModelScope.launch { repo.saveFolder(folder.copy(color = color)) }
    }
}

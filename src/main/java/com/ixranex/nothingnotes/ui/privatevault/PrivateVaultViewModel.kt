/*
 * Supplies the private vault screen with its notes and PIN controls. It combines the repository's
 * note and folder streams into one PrivateUiState, keeping only locked folders and the notes filed
 * in them, and passes through the settings' PIN and biometric flags. setPin writes in the
 * background, while verifyPin suspends so the caller waits for the answer.
 */
package com.ixranex.nothingnotes.ui.privatevault

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.AppSettings
import com.ixranex.nothingnotes.data.NotesRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PrivateVaultViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be a NotesApp, or this cast throws when the ViewModel is created.
     */
    private val repo: NotesRepository = (app as NotesApp).repository
    private val settings: AppSettings = (app as NotesApp).settings

    // The vault holds the locked folders and every note filed in one of them.
    val state: StateFlow<PrivateUiState> = combine(repo.allNotes, repo.folders) { notes, folders ->
        val lockedFolders = folders.filter { it.locked }
        // A set keeps the membership check per note cheap.
        val lockedIds = lockedFolders.map { it.id }.toSet()
        PrivateUiState(
            notes = notes.filter { it.folderId in lockedIds },
            lockedFolders = folders.filter { it.locked },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PrivateUiState())

    val pinSet: Flow<Boolean> = settings.isPinSet
    /**
     * Reads false until settings emits, and stays active 5000 ms after the last collector leaves.
     */
    val biometricUnlock: StateFlow<Boolean> =
        settings.biometricUnlock.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    fun setPin(pin: String) {
        // The write runs in viewModelScope, so it is cancelled if the ViewModel is cleared first.
        viewModelScope.launch { settings.setPin(pin) }
    }

    suspend fun verifyPin(pin: String): Boolean = settings.verifyPin(pin)
}

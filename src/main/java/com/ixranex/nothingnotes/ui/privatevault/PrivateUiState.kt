/*
 * Holds the private vault screen's data: its notes and locked folders, both empty by default.
 */
package com.ixranex.nothingnotes.ui.privatevault

import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note

data class PrivateUiState(
    val notes: List<Note> = emptyList(),
    val lockedFolders: List<Folder> = emptyList(),
)

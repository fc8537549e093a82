package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note

/**
 * What the home screen shows: the notes after the folder and search filters, the folders for the
 * chips, the chosen folder (null = all notes) and the search text.
 */
data class HomeUiState(
    val notes: List<Note> = emptyList(),
    val folders: List<Folder> = emptyList(),
    val selectedFolderId: Long? = null,
    val query: String = "",
)

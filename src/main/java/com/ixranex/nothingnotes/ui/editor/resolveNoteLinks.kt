package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.State
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.NoteLinks
import com.ixranex.nothingnotes.util.htmlToPlain

// Pairs each link title in the note with the note it resolves to, one
// entry per title. Returns an empty list when the note can't hold links.
fun resolveNoteLinks(state: State<EditorUiState>, allNotes: State<List<Note>>): List<Pair<String, Note?>> {
    // A cheap check on the raw HTML skips the plain-text conversion for notes without links.
    if (!NoteLinks.mightHaveLinks(state.value.content)) return emptyList()
    // Duplicate titles keep the first occurrence's resolution.
    return NoteLinks.find(htmlToPlain(state.value.content))
        .map { it.title to NoteLinks.resolve(it.title, allNotes.value) }
        .distinctBy { it.first }
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.NoteLinks

/**
 * The open note's `[[links]]` that resolve to a note ([LinkBar]) and the notes linking to it
 * ([BacklinkBar]). Tapping either opens that note through [onOpen] with its id.
 */
@Composable
internal fun LinkedNotes(
    state: State<EditorUiState>,
    allNotes: State<List<Note>>,
    onOpen: (Long) -> Unit,
) {
    // Resolved off the main thread each time the content or the notes change.
    val links by produceState(emptyList<Pair<String, Note?>>(), state.value.content, allNotes.value) {
        produceNoteLinks(this, state, allNotes)
    }
    // Backlinks match this note's title as saved, so a new note (id 0) has none.
    val self = allNotes.value.firstOrNull { it.id == state.value.noteId }
    val backlinks = remember(self, allNotes.value) { self?.let { NoteLinks.backlinks(it, allNotes.value) }.orEmpty() }
    LinkBar(links.mapNotNull { (title, note) -> note?.let { title to it } }, { onOpen(it.id) })
    BacklinkBar(backlinks, { onOpen(it.id) })
}

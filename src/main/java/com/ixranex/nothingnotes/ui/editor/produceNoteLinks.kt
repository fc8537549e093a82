/*
 * Publishes the note's link titles, each paired with its resolved note, as produced state.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.ixranex.nothingnotes.data.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun produceNoteLinks(
    scope: ProduceStateScope<List<Pair<String, Note?>>>,
    state: State<EditorUiState>,
    allNotes: State<List<Note>>,
) {
    // Dispatchers.Default keeps HTML parsing and title matching off the main thread.
    scope.value = withContext(Dispatchers.Default) { resolveNoteLinks(state, allNotes) }
}

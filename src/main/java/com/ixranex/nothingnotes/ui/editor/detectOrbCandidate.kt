package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.State
import com.ixranex.nothingnotes.util.Checklist
import com.ixranex.nothingnotes.util.ListDetect
import com.ixranex.nothingnotes.util.htmlToPlain

// Detects lists the editor can offer to move into orbs:
//   - Notes with checklist blocks that aren't only a checklist: every
//     checklist block in the note.
//   - Otherwise: 2+ lists found by ListDetect in the plain text.
// Null when there is nothing to offer.
fun detectOrbCandidate(state: State<EditorUiState>): OrbCandidate? {
    // Without '[' no checkbox can exist. A note that is only a checklist falls through to plain
    // detection.
    val marked = if (state.value.content.contains('[') && !Checklist.isOnlyList(state.value.content))
        Checklist.itemBlocks(state.value.content) else emptyList()
    return if (marked.isNotEmpty()) {
        // Two blocks of 3 and 4 items give OrbCandidate(2, 7, marked = true).
        OrbCandidate(marked.size, marked.sumOf { it.size }, marked = true)
    } else {
        val detected = ListDetect.detect(htmlToPlain(state.value.content))
        // A single detected list is never offered.
        if (detected.size >= 2) OrbCandidate(detected.size, detected.sumOf { it.items.size }, marked = false)
        else null
    }
}

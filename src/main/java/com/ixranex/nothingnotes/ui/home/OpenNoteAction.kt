/*
 * Wraps an open callback and passes only the note's id when invoked.
 */
package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Note

// CPD-OFF
class OpenNoteAction(
    private val onOpen: (Long) -> Unit,
    private val note: Note,
) {
    operator fun invoke() = onOpen(note.id)
}
// CPD-ON

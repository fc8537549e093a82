/*
 * Wraps a delete callback and its note as a no-argument action.
 */
package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Note

class DeleteAction(
    private val onDelete: (Note) -> Unit,
    private val note: Note,
) {
    operator fun invoke() = onDelete(note)
}

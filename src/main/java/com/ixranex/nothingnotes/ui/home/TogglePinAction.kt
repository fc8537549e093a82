/*
 * Wraps a pin-toggle callback and its note as a no-argument action.
 */
package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Note

class TogglePinAction(
    private val onTogglePin: (Note) -> Unit,
    private val note: Note,
) {
    operator fun invoke() = onTogglePin(note)
}

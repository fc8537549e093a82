/*
 * Wraps a long-press callback and its note as a no-argument action.
 */
package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Note

// CPD-OFF
class LongPressAction(
    private val onLongPress: (Note) -> Unit,
    private val note: Note,
) {
    operator fun invoke() = onLongPress(note)
}
// CPD-ON

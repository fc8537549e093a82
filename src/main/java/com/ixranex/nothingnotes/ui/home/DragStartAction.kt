/*
 * Begins a drag on one note by recording its list index and id, zeroing the offset and firing the
 * press haptic.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.HapticBus

// CPD-OFF
class DragStartAction(
    private val ordered: SnapshotStateList<Note>,
    private val note: Note,
    private val haptic: HapticBus,
    private val draggingIndex: MutableState<Int>,
    private val draggingId: MutableState<Long?>,
    private val dragOffsetY: MutableState<Float>,
) {
    operator fun invoke() {
        // indexOfFirst yields -1 if the note is not in the ordered list.
        draggingIndex.value = ordered.indexOfFirst { it.id == note.id }
        draggingId.value = note.id
        dragOffsetY.value = 0f
        haptic.press()
    }
}
// CPD-ON

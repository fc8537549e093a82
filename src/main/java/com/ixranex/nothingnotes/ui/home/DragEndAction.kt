/*
 * Commits a finished drag by reporting the new id order, firing the release haptic and resetting
 * the drag state to idle.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.HapticBus

// CPD-OFF
class DragEndAction(
    private val onReorder: (List<Long>) -> Unit,
    private val ordered: SnapshotStateList<Note>,
    private val haptic: HapticBus,
    private val draggingId: MutableState<Long?>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>,
) {
    operator fun invoke() {
        // Sends every id in the order DragDeltaAction left, not only the moved note.
        onReorder(ordered.map { it.id })
        haptic.release()
        draggingId.value = null
        draggingIndex.value = -1
        dragOffsetY.value = 0f
    }
}
// CPD-ON

/*
 * Handles one vertical drag step. It adds the step to the shared offset, finds the visible row
 * under the dragged card's center, and moves the note there in the ordered list with a haptic
 * tick.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.HapticBus

// CPD-OFF
class DragDeltaAction(
    private val listState: LazyListState,
    private val ordered: SnapshotStateList<Note>,
    private val haptic: HapticBus,
    private val dragOffsetY: MutableState<Float>,
    private val draggingIndex: MutableState<Int>,
    private val note: Note,
) {
    operator fun invoke(delta: Float) {
        dragOffsetY.value += delta
        val current = draggingIndex.value

        // If the dragged row is off-screen, the offset is kept and no swap happens.
        val currentInfo = listState.layoutInfo.visibleItemsInfo
            .find { it.key == note.id } ?: return
        // For example, offset 200, size 100 and drag 80 give a center of 330.
        val draggedCenter = currentInfo.offset + currentInfo.size / 2 + dragOffsetY.value

        val target = listState.layoutInfo.visibleItemsInfo.find { info ->
            info.key != note.id &&
                draggedCenter.toInt() in info.offset..(info.offset + info.size)
        } ?: return

        val targetIndex = ordered.indexOfFirst { it.id == target.key }
        if (targetIndex in ordered.indices && targetIndex != current) {
            ordered.add(targetIndex, ordered.removeAt(current))
            // The card's slot moves to the target's position, so going from 200 to 320 turns an
            // offset of 80 into -40.
            dragOffsetY.value += currentInfo.offset - target.offset
            draggingIndex.value = targetIndex
            haptic.tick()
        }
    }
}
// CPD-ON

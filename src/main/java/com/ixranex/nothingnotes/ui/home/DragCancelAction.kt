/*
 * Ends a drag without committing any reorder by clearing the shared drag state.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.runtime.MutableState

// CPD-OFF
class DragCancelAction(
    private val draggingId: MutableState<Long?>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>,
) {
    operator fun invoke() {
        draggingId.value = null
        // Index -1 and offset 0f are the same idle values that DragEndAction restores.
        draggingIndex.value = -1
        dragOffsetY.value = 0f
    }
}
// CPD-ON

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.ixranex.nothingnotes.data.SubList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handle "orb i was tapped": wobble it, then open its sub-list, or, for an orb
 * past the shown window, advance to the next page.
 *
 * Each case waits a short while before acting:
 *  - open: 110 ms, then [onOpen];
 *  - page: un-scatter, 190 ms, advance the page, scatter again.
 */
internal suspend fun CoroutineScope.orbHit(
    i: Int,
    window: List<SubList>,
    onOpen: (SubList) -> Unit,
    pages: Int,
    wobbles: List<Animatable<Float, AnimationVector1D>>,
    scattered: MutableState<Boolean>,
    page: MutableState<Int>,
) {
    // This is launched on the receiver scope, so the delays below run while the wobble plays, and
    // its end is never awaited.
    launch { orbWobble(wobbles, i) }   // the elastic squish, in parallel
    if (i < window.size) {
        delay(110)
        onOpen(window[i])
    } else {
        scattered.value = false
        delay(190L)                                   // settle back first
        // With pages = 3, page 2 wraps to 0. pages must be above zero, or % throws.
        page.value = (page.value + 1) % pages         // advance behind the orbs
        scattered.value = true                        // jump out again
    }
}

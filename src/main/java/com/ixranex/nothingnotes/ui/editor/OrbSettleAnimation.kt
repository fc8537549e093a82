package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/**
 * Where orb [index] rests, from the cluster's anchor. Gathered orbs stack diagonally down-left by
 * [leanPx] per index (at most three steps); scattered orbs sit [spreadPx] apart in a row running
 * left from the anchor.
 */
internal fun orbClusterTarget(leanPx: Float, spreadPx: Float, scattered: MutableState<Boolean>, index: Int): Offset =
    if (!scattered.value) {
        val k = minOf(index, 3)
        Offset(-k * leanPx, k * leanPx)
    } else {
        Offset(-index * spreadPx, 0f)
    }

/**
 * Springs orb [index] to its slot target, or back to the centre when it has no slot.
 *
 * `delay(index * 28)` staggers the orbs by index. The target is read after the
 * delay, so it reflects the current scattered state.
 */
internal suspend fun orbSettleAnimation(
    index: Int,
    animatable: Animatable<Offset, AnimationVector2D>,
    slots: Int,
    leanPx: Float,
    spreadPx: Float,
    scattered: MutableState<Boolean>,
) {
    // Index 3 starts after 84 ms. A negative index gives a negative delay, which returns at once.
    delay(index * 28L)
    val target = if (index < slots) orbClusterTarget(leanPx, spreadPx, scattered, index) else Offset.Zero
    // This suspends until the orb settles. A later animateTo on the same animatable cancels it
    // partway.
    animatable.animateTo(
        targetValue = target,
        // Underdamped, more so while scattered.
        animationSpec = spring(
            dampingRatio = if (scattered.value) 0.55f else 0.75f,
            stiffness = 400f,
        ),
    )
}

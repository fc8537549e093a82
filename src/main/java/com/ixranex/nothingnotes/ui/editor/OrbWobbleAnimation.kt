package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * A tap is one quick elastic squash-and-stretch (squish, overshoot, settle).
 */
internal suspend fun orbWobble(wobbles: List<Animatable<Float, AnimationVector1D>>, i: Int) {
    // Each animateTo suspends until it finishes, so the steps run in order. A second tap's
    // animateTo cancels this sequence.
    wobbles[i].animateTo(0.74f, spring(dampingRatio = 0.28f))   // quick little squish
    wobbles[i].animateTo(1.12f, spring(dampingRatio = 0.32f))   // overshoot
    wobbles[i].animateTo(1f, spring(dampingRatio = 0.4f))       // settle
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.ui.unit.dp

/**
 * Decides whether a finger gesture counts as a tap: the expected number of fingers,
 * no large movement, and short enough in time.
 */
object FingerTapRule {
    /** A tap must end before this many milliseconds have passed. */
    const val WINDOW_MILLIS = 600L

    /** Movement allowed before a gesture no longer counts as a tap. */
    val SLOP = 20.dp

    /**
     * Strictly less than: a gesture lasting exactly 600 ms is not a tap. The finger count must
     * match exactly, so extra fingers also fail.
     */
    fun isTap(fingers: Int, wanted: Int, movedFar: Boolean, millis: Long): Boolean =
        fingers == wanted && !movedFar && millis < WINDOW_MILLIS
}

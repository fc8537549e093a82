package com.ixranex.nothingnotes.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared dimensions for the per-screen primary action (the FAB / Add circle).
 */
object PrimaryAction {
    /** Diameter of the circle. */
    val size: Dp = 62.dp

    /** Distance from the content's bottom edge to the centre of the circle. */
    val centreInset: Dp = 57.dp

    /**
     * Padding that places the circle's centre on [centreInset]: [centreInset] minus half
     * of [size].
     */
    val edgePadding: Dp = centreInset - size / 2
}

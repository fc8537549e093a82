package com.ixranex.nothingnotes.ui.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * One orb inside a drawing: its centre, radii, colour and strength.
 */
internal data class DrawnOrb(
    val centre: Offset,
    val radii: Offset,
    val colour: Color,
    val strength: Float,
)

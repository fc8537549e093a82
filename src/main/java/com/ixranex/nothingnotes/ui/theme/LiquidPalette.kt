package com.ixranex.nothingnotes.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Beyond the material color scheme: the accent and glass colours used by
 * the app's custom surfaces.
 */
data class LiquidPalette(
    val accent: Color,
    val onAccent: Color,
    /** Inactive-pill / glass frost tint. */
    val glassTint: Color,
    /** Glass border. */
    val glassBorder: Color,
    /** Glass top-sheen highlight. */
    val glassHighlight: Color,
) {
    /** Hairline rim of a keycap-like chip, in the glass border colour. */
    val keycapBorder: BorderStroke get() = BorderStroke(1.dp, glassBorder)
}

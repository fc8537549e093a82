package com.ixranex.nothingnotes.ui.theme

import androidx.compose.ui.graphics.Color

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
)

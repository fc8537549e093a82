package com.ixranex.nothingnotes.ui.theme

import androidx.compose.ui.graphics.Color

// Strict "Nothing OS" palette — pure black / white, one accent.
// No gradients, no secondary hues, ever.
internal val NothingBlack      = Color(0xFF000000)
internal val NothingWhite      = Color(0xFFFFFFFF)
internal val NothingRed        = Color(0xFFE61F26)   // ONLY cinematic red

// Neutral conveniences — allowed. These are greys, not colors.
internal val NothingGreyDark   = Color(0xFF0E0E0E)   // cards on black
internal val NothingGreyMid    = Color(0xFF1C1C1C)   // dividers / pills
internal val NothingGreyLine   = Color(0xFF2A2A2A)
/**
 * Serves as both tertiary and onSurfaceVariant in the dark scheme.
 */
internal val NothingGreyText   = Color(0xFF9A9A9A)

// Light mode neutrals.
internal val NothingOffWhite    = Color(0xFFF5F5F5)
internal val NothingLightLine   = Color(0xFFE0E0E0)
/**
 * Same ARGB value as NothingWhite, used under its own name for light-scheme surfaces.
 */
internal val NothingLightSurface = Color(0xFFFFFFFF)
internal val NothingLightVariant = Color(0xFFEAEAEA)
internal val NothingLightMuted   = Color(0xFF555555)

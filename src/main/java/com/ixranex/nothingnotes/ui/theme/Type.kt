/*
 * Builds the app's Material 3 typography from two font families. The monospace family sets the
 * display, headline, titleLarge and label styles, and the sans-serif family sets titleMedium,
 * titleSmall and the body styles. NothingTypography is a plain top-level value that a theme can
 * pass to MaterialTheme, so changing one of these families restyles every text role that uses it.
 */
package com.ixranex.nothingnotes.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Dot-matrix style typeface used for display, headline, title and label styles. */
val DotMatrixFamily: FontFamily = FontFamily.Monospace

/** Body font. */
val BodyFamily: FontFamily = FontFamily.SansSerif

/**
 * Roles left out here keep the Material 3 defaults. Letter spacing shrinks with size: 2sp at 48sp,
 * 1.5sp at 36sp, and 0.5sp at 20sp or smaller. Body styles set a line height instead, for example
 * 16sp text on a 24sp line, which is 1.5 times the size.
 */
val NothingTypography: Typography = Typography(
    displayLarge = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 48.sp,
        letterSpacing = 2.sp
    ),
    displayMedium = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 36.sp,
        letterSpacing = 1.5.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        letterSpacing = 1.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        letterSpacing = 1.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 20.sp,
        letterSpacing = 0.5.sp
    ),
    titleLarge = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        letterSpacing = 1.sp
    ),
    titleMedium = TextStyle(
        fontFamily = BodyFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp
    ),
    titleSmall = TextStyle(
        fontFamily = BodyFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = BodyFamily,
        fontSize = 16.sp,
        lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = BodyFamily,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = BodyFamily,
        fontSize = 12.sp,
        lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontFamily = DotMatrixFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        letterSpacing = 1.sp
    ),
    labelMedium = TextStyle(
        fontFamily = DotMatrixFamily,
        fontSize = 12.sp,
        letterSpacing = 0.5.sp
    ),
    labelSmall = TextStyle(
        fontFamily = DotMatrixFamily,
        fontSize = 11.sp,
        letterSpacing = 0.5.sp
    )
)

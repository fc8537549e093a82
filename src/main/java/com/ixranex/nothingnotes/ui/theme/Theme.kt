/*
 * Picks a dark or light look from the ThemeMode and the system setting, then provides it to
 * everything composed inside NothingNotesTheme. One flag chooses both the Material colour scheme
 * and the LiquidPalette, so the two always match. The palette is published through LocalLiquid and
 * an accent-tinted press indication through LocalIndication. A side effect makes the window's
 * system bars transparent and sets their icon colours to suit the theme.
 */
package com.ixranex.nothingnotes.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.ixranex.nothingnotes.data.ThemeMode

/**
 * Dark scheme: white primary on a black background, with red used only for secondary and error
 * roles.
 */
private val DarkScheme = darkColorScheme(
    primary              = NothingWhite,
    onPrimary            = NothingBlack,

    secondary            = NothingRed,
    onSecondary          = NothingWhite,

    tertiary             = NothingGreyText,

    background           = NothingBlack,
    onBackground         = NothingWhite,

    surface              = NothingGreyDark,
    onSurface            = NothingWhite,

    surfaceVariant       = NothingGreyMid,
    onSurfaceVariant     = NothingGreyText,

    error                = NothingRed,
    onError              = NothingWhite,

    outline              = NothingGreyLine,
    outlineVariant       = NothingGreyMid,
)

/**
 * Mirrors the dark scheme with black and white swapped, keeping the same red for secondary and
 * error.
 */
private val LightScheme = lightColorScheme(
    primary              = NothingBlack,
    onPrimary            = NothingWhite,

    secondary            = NothingRed,
    onSecondary          = NothingWhite,

    tertiary             = NothingLightMuted,

    background           = NothingOffWhite,
    onBackground         = NothingBlack,

    surface              = NothingLightSurface,
    onSurface            = NothingBlack,

    surfaceVariant       = NothingLightVariant,
    onSurfaceVariant     = NothingLightMuted,

    error                = NothingRed,
    onError              = NothingWhite,

    outline              = NothingLightLine,
    outlineVariant       = NothingLightVariant,
)

// No default: reading this outside NothingNotesTheme is an error.
val LocalLiquid = staticCompositionLocalOf<LiquidPalette> {
    error("LiquidPalette not provided")
}

/** Scale factor applied to text sizes. */
val LocalTextScale = compositionLocalOf { 1f }

/**
 * Glass colours carry alpha in the top byte; 0x33FFFFFF is white at 0x33/0xFF, about 20% opacity,
 * so the border lets the surface behind show through.
 */
private val DarkLiquid = LiquidPalette(
    accent = NothingRed,
    onAccent = NothingWhite,
    glassTint = Color(0xFF161616),
    glassBorder = Color(0x33FFFFFF),
    glassHighlight = Color(0x14FFFFFF),
)

/**
 * In light mode the accent is black rather than red, and onAccent stays white so text on it
 * remains readable.
 */
private val LightLiquid = LiquidPalette(
    accent = NothingBlack,
    onAccent = NothingWhite,
    glassTint = Color(0xFFFFFFFF),
    glassBorder = Color(0x22000000),
    glassHighlight = Color(0x1AFFFFFF),
)

@Composable
fun NothingNotesTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // This is read on every composition, even in LIGHT or DARK mode, so the composable call does
    // not depend on the mode.
    val systemDark = isSystemInDarkTheme()
    // For example, SYSTEM on a device in dark mode gives true, which selects DarkScheme and
    // DarkLiquid.
    val darkTheme = when (themeMode) {
        ThemeMode.LIGHT  -> false
        ThemeMode.DARK   -> true
        ThemeMode.SYSTEM -> systemDark
    }
    val scheme = if (darkTheme) DarkScheme else LightScheme
    val liquid = if (darkTheme) DarkLiquid else LightLiquid

    val view = LocalView.current
    // Layout previews run in edit mode without a real Activity window, so the window setup is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar settings follow theme
        // switches.
        SideEffect {
            val window = (view.context as Activity).window

            // Fully transparent bars → true edge-to-edge; content reaches the real screen edges.
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT

            // Disable the forced nav-bar scrim (API 29+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }

            // Dark icons on light backgrounds, light icons on dark backgrounds.
            val controller = WindowCompat.getInsetsController(window, view)
            // A light bar appearance means dark icons, so it is enabled only when the theme is
            // light.
            controller.isAppearanceLightStatusBars      = !darkTheme
            controller.isAppearanceLightNavigationBars  = !darkTheme
        }
    }

    // Press indication tinted by the palette accent. The haptic bus is
    // optional: if reading it fails, the indication runs without haptics.
    val touchHaptics = runCatching { com.ixranex.nothingnotes.util.LocalHapticBus.current }.getOrNull()
    // Keyed on the accent and the bus, so a new indication is built only when the theme or the bus
    // changes.
    val indication = androidx.compose.runtime.remember(liquid.accent, touchHaptics) {
        com.ixranex.nothingnotes.ui.components.SoftIndication(liquid.accent, touchHaptics)
    }
    CompositionLocalProvider(
        LocalLiquid provides liquid,
        androidx.compose.foundation.LocalIndication provides indication,
    ) {
        // MaterialTheme sits inside the provider, so content can read both the Material scheme and
        // the LiquidPalette.
        MaterialTheme(
            colorScheme = scheme,
            typography  = NothingTypography,
            content     = content,
        )
    }
}

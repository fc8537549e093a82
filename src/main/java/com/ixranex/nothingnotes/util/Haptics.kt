/*
 * Composition locals handing composables the shared HapticBus and a reduce-motion flag.
 */
package com.ixranex.nothingnotes.util

import androidx.compose.runtime.compositionLocalOf

val LocalHapticBus = compositionLocalOf<HapticBus> {
    error("HapticBus not provided")
}

val LocalReduceMotion = compositionLocalOf { false }

/*
 * Builds the Glyph timer toggle row from the shared setup state and flips the setting through the
 * view model when tapped.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixranex.nothingnotes.util.HapticBus

internal class GlyphTimerToggleItem(
    private val haptics: HapticBus,
    private val vm: PlannerViewModel,
    private val setupState: State<SetupState>,
) {
    /**
     * Reading setupState.value here makes the row recompose when glyphTimer changes, which updates
     * both the subtitle and the checked state.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        val icon = Icons.Outlined.Timer
        val subtitle = if (setupState.value.glyphTimer)
            "Starts the phone’s countdown timer with the alert, ending at class time"
        else
            "Notification only"
        val checked = setupState.value.glyphTimer
        val onClick = remember<() -> Unit>(haptics, vm) {
            {
                // The click lambda is remembered per haptics and vm only, since it reads no state.
                // It fires the haptic before toggling.
                haptics.medium()
                vm.toggleGlyphTimer()
            }
        }
        ToggleRow(icon, "Glyph timer", subtitle, checked, onClick)
    }
}

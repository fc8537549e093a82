/*
 * Shows the calendar reminder chip row, highlights setupState's reminderMinutes and passes a
 * picked option to the view model.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixranex.nothingnotes.util.HapticBus

internal class ReminderChipItem(
    private val haptics: HapticBus,
    private val vm: PlannerViewModel,
    private val setupState: State<SetupState>,
) {
    /**
     * reminderLabel turns each option's minutes into chip text, and the format lambda is
     * remembered once since it captures nothing.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        val options = listOf(-1, 0, 10, 30, 60, 1440)
        val selected = setupState.value.reminderMinutes
        val format = remember<(Int) -> String> {
            { reminderLabel(it) }
        }
        val onSelect = remember<(Int) -> Unit>(haptics, vm) {
            {
                // The highlighted chip comes from setupState, not from this click, so the
                // selection follows what the view model writes.
                haptics.tick()
                vm.setReminder(it)
            }
        }
        ChipRow("Calendar reminder", options, selected, format, onSelect)
    }
}

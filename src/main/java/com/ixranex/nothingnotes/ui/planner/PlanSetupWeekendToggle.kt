/*
 * Renders the skip-weekends switch as a lazy list row. Both its subtitle and its checked state
 * read state.value.skipWeekends, so the two always agree. A tap plays a medium haptic first and
 * then asks the view model to flip the setting.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixranex.nothingnotes.util.HapticBus

@Composable
internal fun LazyItemScope.PlanSetupWeekendToggle(
    haptics: HapticBus,
    vm: PlannerViewModel,
    state: State<SetupState>,
) {
    ToggleRow(
        icon = Icons.Outlined.CheckCircle,
        label = "Skip weekends",
        sub = if (state.value.skipWeekends) "Nothing is scheduled on Saturday or Sunday"
                   else "Every day gets a slot",
        checked = state.value.skipWeekends,
        onToggle = {
            haptics.medium()
            vm.toggleWeekends()
        },
    )
}

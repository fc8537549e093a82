/*
 * Lazy list entry that reads the today state, so it recomposes when that list changes, and renders
 * TodayCard whose toggle plays a tick haptic before calling vm.toggleDone.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixranex.nothingnotes.data.PlanItem
import com.ixranex.nothingnotes.util.HapticBus

@Composable
internal fun LazyItemScope.PlannerTodayItem(
    haptics: HapticBus,
    vm: PlannerViewModel,
    today: State<List<PlanItem>>,
) {
    val list = today.value
    TodayCard(list, { haptics.tick(); vm.toggleDone(it) })
}

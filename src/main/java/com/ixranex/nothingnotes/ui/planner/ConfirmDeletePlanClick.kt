/*
 * Click handler object that plays a warning haptic, then stores its plan in the shared
 * confirmDelete state, so any composable reading that state recomposes with the pending plan.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.runtime.MutableState

import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.util.HapticBus

internal class ConfirmDeletePlanClick(
    private val haptics: HapticBus,
    private val plan: Plan,
    private val confirmDelete: MutableState<Plan?>,
) : () -> Unit {
    override fun invoke() {
        haptics.warning(); confirmDelete.value = plan
    }

}

/*
 * Click handler object that plays a medium haptic, then asks the view model to resync the plan by
 * its id.
 */
package com.ixranex.nothingnotes.ui.planner

import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.util.HapticBus

internal class ResyncPlanClick(
    private val haptics: HapticBus,
    private val vm: PlannerViewModel,
    private val plan: Plan,
) : () -> Unit {
    override fun invoke() {
        haptics.medium(); vm.resyncPlan(plan.id)
    }

}

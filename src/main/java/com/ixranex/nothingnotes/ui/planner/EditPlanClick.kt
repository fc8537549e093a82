/*
 * Click handler object that plays a tap haptic, then passes the plan's noteId, not its id, to
 * onEditPlan.
 */
package com.ixranex.nothingnotes.ui.planner

import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.util.HapticBus

internal class EditPlanClick(
    private val haptics: HapticBus,
    private val onEditPlan: (Long) -> Unit,
    private val plan: Plan,
) : () -> Unit {
    override fun invoke() {
        haptics.tap(); onEditPlan(plan.noteId)
    }

}

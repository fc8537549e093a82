package com.ixranex.nothingnotes.ui.planner

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixranex.nothingnotes.planner.PlanReminders
import com.ixranex.nothingnotes.util.HapticBus

internal class PreAlertChipItem(
    private val haptics: HapticBus,
    private val vm: PlannerViewModel,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val setupState: State<SetupState>,
) {
    /**
     * Reading setupState.value here makes the row recompose when preAlertMinutes changes; -1 is
     * labelled "Off", the rest as minutes.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        val options = listOf(-1, 5, 10, 15, 30)
        val selected = setupState.value.preAlertMinutes
        val format = remember<(Int) -> String> {
            { if (it < 0) "Off" else "$it min" }
        }
        val onSelect = remember<(Int) -> Unit>(haptics, vm, context, notificationPermission) {
            { pre ->
                haptics.tick()
                // The value is stored before any permission prompt, and nothing here undoes it if
                // the request is denied.
                vm.setPreAlert(pre)
                // A negative value means the alert is off, so only an enabled alert needs the permission
                if (pre >= 0 && !PlanReminders.hasNotificationPermission(context)) {
                    notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        ChipRow("Class alert (app)", options, selected, format, onSelect)
    }
}

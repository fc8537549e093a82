package com.ixranex.nothingnotes.ui.planner

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixranex.nothingnotes.planner.PlanReminders
import com.ixranex.nothingnotes.util.HapticBus

internal class DailyDigestToggleItem(
    private val haptics: HapticBus,
    private val vm: PlannerViewModel,
    private val setupState: State<SetupState>,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val showDigestTimeState: MutableState<Boolean>,
) {
    /**
     * The digest time appears in the subtitle only while the digest is on, but onTimeClick is
     * passed to ToggleRow either way.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        val icon = Icons.Outlined.Notifications
        val subtitle = if (setupState.value.dailyDigest)
            "Today’s topics, every day at " + minuteLabel(setupState.value.digestMinute)
        else
            "Off"
        val checked = setupState.value.dailyDigest
        val onCheckedChange = remember<() -> Unit>(haptics, vm, setupState, context, notificationPermission) {
            {
                toggleDigestAndPermission(haptics, vm, context, notificationPermission, setupState)
            }
        }
        val onTimeClick = remember<() -> Unit>(haptics) {
            {
                haptics.tap()
                // This only raises the shared flag; whoever reads showDigestTimeState acts on
                // it and resets it.
                showDigestTimeState.value = true
            }
        }
        ToggleRow(icon, "Daily digest", subtitle, checked, onCheckedChange, onTimeClick)
    }

    /**
     * Flips the daily digest and asks for the POST_NOTIFICATIONS permission when the digest
     * was off and the permission isn't held yet.
     */
    private fun toggleDigestAndPermission(
        haptics: HapticBus,
        vm: PlannerViewModel,
        context: Context,
        notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
        setupState: State<SetupState>,
    ) {
        // Haptic first, then the toggle, then the permission check, so feedback comes before any
        // system prompt appears.
        haptics.medium()
        vm.toggleDigest()
        // This reads setupState after toggleDigest returns, so it relies on how soon the view
        // model updates that state.
        if (!setupState.value.dailyDigest
            && !PlanReminders.hasNotificationPermission(context)
        ) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

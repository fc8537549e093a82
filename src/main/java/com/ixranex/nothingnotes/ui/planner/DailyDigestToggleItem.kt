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
    private val stateDelegate: State<SetupState>,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val showDigestTimeDelegate: MutableState<Boolean>,
) {
    /**
     * The digest time appears in the subtitle only while the digest is on, but onTimeClick is
     * passed to ToggleRow either way.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        val icon = Icons.Outlined.Notifications
        val subtitle = if (stateDelegate.value.dailyDigest)
            "Today’s topics, every day at " + minuteLabel(stateDelegate.value.digestMinute)
        else
            "Off"
        val checked = stateDelegate.value.dailyDigest
        val onCheckedChange = remember<() -> Unit>(haptics, vm, stateDelegate, context, notificationPermission) {
            {
                toggleDigestAndPermission(haptics, vm, context, notificationPermission, stateDelegate)
            }
        }
        val onTimeClick = remember<() -> Unit>(haptics) {
            {
                haptics.tap()
                // This only raises the shared flag; whoever reads showDigestTimeDelegate acts on
                // it and resets it.
                showDigestTimeDelegate.value = true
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
        stateDelegate: State<SetupState>,
    ) {
        // Haptic first, then the toggle, then the permission check, so feedback comes before any
        // system prompt appears.
        haptics.medium()
        vm.toggleDigest()
        // This reads stateDelegate after toggleDigest returns, so it relies on how soon the view
        // model updates that state.
        if (!stateDelegate.value.dailyDigest
            && !PlanReminders.hasNotificationPermission(context)
        ) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/*
 * Adapts the home screen's drawer to AppDrawer: each navigation callback passes through unchanged,
 * and closing becomes setting the shared drawerOpen state to false, so whoever owns that state
 * decides how the drawer reacts.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixranex.nothingnotes.ui.drawer.AppDrawer

@Composable
internal fun DrawerContent(
    drawerOpen: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
    onOpenFolders: () -> Unit,
    onOpenPrivate: () -> Unit,
    onOpenPlanner: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenGraph: () -> Unit,
    onOpenToday: () -> Unit,
) {
    AppDrawer(
        onClose = { drawerOpen.value = false },
        onOpenSettings = onOpenSettings,
        onOpenFolders = onOpenFolders,
        onOpenPrivate = onOpenPrivate,
        onOpenPlanner = onOpenPlanner,
        onOpenCalendar = onOpenCalendar,
        onOpenGraph = onOpenGraph,
        onOpenToday = onOpenToday,
    )
}

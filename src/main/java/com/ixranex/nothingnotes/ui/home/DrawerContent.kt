package com.ixranex.nothingnotes.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixranex.nothingnotes.ui.drawer.AppDrawer

/**
 * Drawer body built from navigation callbacks. drawerOpen is the only state it changes.
 */
private class DrawerContent(
    private val drawerOpen: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val onOpenFolders: () -> Unit,
    private val onOpenPrivate: () -> Unit,
    private val onOpenPlanner: () -> Unit,
    private val onOpenCalendar: () -> Unit,
    private val onOpenGraph: () -> Unit,
    private val onOpenToday: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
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
}

/*
 * Renders the drawer panel as an elevated Material surface that hosts DrawerContent. It takes an
 * AnimatedVisibilityScope from the caller's animation and forwards the shared open state and every
 * navigation callback unchanged.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// CPD-OFF
class DrawerSurface(
    private val drawerOpen: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val onOpenFolders: () -> Unit,
    private val onOpenPrivate: () -> Unit,
    private val onOpenPlanner: () -> Unit,
    private val onOpenCalendar: () -> Unit,
    private val onOpenGraph: () -> Unit,
    private val onOpenToday: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = with(scope) {
        Surface(
            shadowElevation = 10.dp,
        ) {
            DrawerContent(drawerOpen, onOpenSettings, onOpenFolders, onOpenPrivate, onOpenPlanner, onOpenCalendar, onOpenGraph, onOpenToday)
        }
    }
}
// CPD-ON

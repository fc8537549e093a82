/*
 * Turns the settings screen into a navigation destination: invoking it builds callbacks over the
 * shared controller that pop back or push the folders, private and trash routes.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixranex.nothingnotes.ui.settings.SettingsScreen

internal class SettingsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, each callback is rebuilt only when the controller changes; the trailing
        // Unit discards the Boolean that popBackStack returns.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onFolders = remember(nav) { { nav.navigate("folders"); Unit } }
        val onPrivate = remember(nav) { { nav.navigate("private"); Unit } }
        val onTrash = remember(nav) { { nav.navigate("trash"); Unit } }
        SettingsScreen(
            onBack = onBack,
            onOpenFolders = onFolders,
            onOpenPrivate = onPrivate,
            onOpenTrash = onTrash,
        )
    }
}

/*
 * Shows plan setup for the note id in the entry's arguments and handles its back and open-planner
 * actions.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixranex.nothingnotes.ui.planner.PlanSetupScreen

class PlanSetupDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The id falls back to 0 when the entry carries no arguments.
        val noteId = entry.arguments?.getLong("noteId") ?: 0L
        PlanSetupScreen(
            noteId = noteId,
            onBack = { nav.popBackStack() },
            onOpenPlanner = {
                nav.navigate("planner") {
                    // Pops every entry above home but keeps home itself, so back from planner
                    // lands on home instead of setup or the editor.
                    popUpTo("home") { inclusive = false }
                }
            },
        )
    }
}

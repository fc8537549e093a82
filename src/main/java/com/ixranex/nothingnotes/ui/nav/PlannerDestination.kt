/*
 * Shows the planner screen, with back popping this entry and plan edits opening setup for the
 * chosen note.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixranex.nothingnotes.ui.planner.PlannerScreen

class PlannerDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PlannerScreen(
            onBack = { nav.popBackStack() },
            onEditPlan = { noteId -> nav.navigate(Routes.planSetup(noteId)) },
        )
    }
}

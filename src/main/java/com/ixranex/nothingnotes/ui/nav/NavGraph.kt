package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.ixranex.nothingnotes.ui.folders.FoldersScreen
import kotlinx.coroutines.CoroutineScope

@Composable
fun NavGraphContent(nav: NavHostController, scope: CoroutineScope) {
    // Pushes and pops share the same pair of fades, 120 ms in and 90 ms out, so forward and back
    // navigation look alike.
    val easeIn = tween<Float>(durationMillis = 120)
    val easeOut = tween<Float>(durationMillis = 90)

    NavHost(
        navController = nav,
        startDestination = Routes.SPLASH,
        enterTransition = { fadeIn(animationSpec = easeIn) },
        exitTransition = { fadeOut(animationSpec = easeOut) },
        popEnterTransition = { fadeIn(animationSpec = easeIn) },
        popExitTransition = { fadeOut(animationSpec = easeOut) },
    ) {
        composable(Routes.SPLASH) { splashScreen(nav) }
        composable(Routes.HOME) { homeScreen(nav, scope) }
        // The argument names must match the placeholders in Routes.EDITOR. A missing folderId
        // query falls back to -1, the same value Routes.editor writes for a null folder.
        composable(
            route = Routes.EDITOR,
            arguments = listOf(
                navArgument("noteId") { type = NavType.LongType; defaultValue = 0L },
                navArgument("folderId") { type = NavType.LongType; defaultValue = -1L },
            )
        ) { editorScreen(nav) }
        composable(
            route = Routes.PLAN_SETUP,
            arguments = listOf(navArgument("noteId") { type = NavType.LongType; defaultValue = 0L })
        ) { planSetupScreen(nav) }
        composable(Routes.PLANNER) { plannerScreen(nav) }
        // FoldersScreen only gets a back callback, which pops it off the stack.
        composable(Routes.FOLDERS) { FoldersScreen({ nav.popBackStack() }) }
        composable(Routes.SETTINGS) { settingsScreen(nav) }
        composable(Routes.GRAPH) { graphScreen(nav) }
        composable(Routes.CALENDAR) { calendarScreen(nav) }
        composable(Routes.TRASH) { trashScreen(nav) }
        composable(Routes.PRIVATE) { privateScreen(nav) }
    }
}

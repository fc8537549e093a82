/*
 * Builds the app's navigation shell: it creates one NavController, turns deep-link parameters into
 * a navigation once the splash route has been left, and lets the NavHost map each route in Routes
 * to its screen. The controller and a composition-scoped coroutine scope are passed down into
 * NavGraphContent. Tilt state reaches every destination through LocalTilt. Screens opened from the
 * graph, calendar, trash and private vault open notes by pushing an editor route, and their back
 * actions pop the stack.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixranex.nothingnotes.ui.calendar.CalendarScreen
import com.ixranex.nothingnotes.ui.components.ScreenRippleHost
import com.ixranex.nothingnotes.ui.components.smokeBackground
import com.ixranex.nothingnotes.ui.folders.FoldersScreen
import com.ixranex.nothingnotes.ui.graph.GraphScreen
import com.ixranex.nothingnotes.ui.privatevault.PrivateVaultScreen
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.ui.trash.TrashScreen
import com.ixranex.nothingnotes.util.LocalReduceMotion
import com.ixranex.nothingnotes.util.LocalTilt
import com.ixranex.nothingnotes.util.rememberTilt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** Top-level shell: atmosphere background + tilt provider around the routes. */
@Composable
fun NotesNavGraph(
    deepLinkNoteId: Long? = null,
    deepLinkQuickNote: Boolean = false,
    deepLinkPlanner: Boolean = false,
    onConsumeDeepLink: () -> Unit = {},
) {
    // Remembered so the same back stack survives recomposition; the deep-link effect and the
    // NavHost both drive this one controller.
    val nav = rememberNavController()
    // React to a deep link; keyed on the note id and both flags.
    LaunchedEffect(deepLinkNoteId, deepLinkQuickNote, deepLinkPlanner) {
        // Waits until the splash has made way for home, so popping to home keeps the linked screen.
        if (deepLinkPlanner || deepLinkNoteId != null || deepLinkQuickNote) {
            // first suspends the effect until an entry with another route is emitted; if any key
            // changes meanwhile, LaunchedEffect cancels this wait and starts again with the new
            // values.
            nav.currentBackStackEntryFlow.first { it.destination.route != Routes.SPLASH }
        }
        when {
            // Branches are checked in order, so a planner flag wins over a note id and a note id
            // wins over a quick note; if none is set, nothing happens.
            deepLinkPlanner -> {
                // popUpTo with inclusive false removes everything above home but keeps home
                // itself, so going back from the linked screen lands on home.
                nav.navigate("planner") { popUpTo("home") { inclusive = false } }
                // Called only after navigating; if the caller then clears its values, the re-keyed
                // effect finds nothing set and neither waits nor navigates.
                onConsumeDeepLink()
            }
            deepLinkNoteId != null -> {
                nav.navigate(Routes.editor(deepLinkNoteId)) { popUpTo("home") { inclusive = false } }
                onConsumeDeepLink()
            }
            deepLinkQuickNote -> {
                // 0L = new note.
                nav.navigate(Routes.editor(0L, null)) { popUpTo("home") { inclusive = false } }
                onConsumeDeepLink()
            }
        }
    }
    val scope = rememberCoroutineScope()
    val reduceMotion = LocalReduceMotion.current
    // Tilt is requested as enabled only when reduce-motion is off.
    val tilt = rememberTilt(!reduceMotion)
    val liquid = LocalLiquid.current

    // Screen-wide ripple host tinted with the accent colour.
    ScreenRippleHost(tint = liquid.accent, modifier = Modifier.fillMaxSize()) {
        // Atmosphere: a heavily-blurred smoke background behind the content.
        Box(
            Modifier.fillMaxSize()
                .blur(28.dp)
                .smokeBackground(),
        )
        // Every destination inside NavGraphContent reads this same tilt instance through
        // LocalTilt.
        CompositionLocalProvider(LocalTilt provides tilt) {
            NavGraphContent(nav = nav, scope = scope)
        }
    }
}

@Composable
fun NavGraphContent(nav: NavHostController, scope: CoroutineScope) {
    // Screens fade in over 120 ms and fade out over 90 ms, for both push and pop transitions.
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
        composable(Routes.SPLASH) { SplashDestination(nav)(this, it) }
        // Home is the only destination that is handed the shared coroutine scope.
        composable(Routes.HOME) { with(HomeDestination(nav, scope)) { invoke(it) } }
        // The defaults of 0 for noteId and -1 for folderId match what Routes.editor writes when
        // folderId is null; 0 is also the id the quick-note link sends for a new note.
        composable(
            route = Routes.EDITOR,
            arguments = listOf(
                navArgument("noteId") { type = NavType.LongType; defaultValue = 0L },
                navArgument("folderId") { type = NavType.LongType; defaultValue = -1L },
            )
        ) { with(EditorDestination(nav)) { invoke(it) } }
        composable(
            route = Routes.PLAN_SETUP,
            arguments = listOf(navArgument("noteId") { type = NavType.LongType; defaultValue = 0L })
        ) { with(PlanSetupDestination(nav)) { invoke(it) } }
        composable(Routes.PLANNER) { with(PlannerDestination(nav)) { invoke(it) } }
        composable(Routes.FOLDERS) { FoldersScreen({ nav.popBackStack() }) }
        composable(Routes.SETTINGS) { SettingsDestination(nav)(this, it) }
        // Graph, calendar, trash and private vault follow one pattern: back pops the stack, and
        // opening a note pushes the editor with folderId -1.
        composable(Routes.GRAPH) { GraphScreen(onBack = { nav.popBackStack() }, onOpenNote = { id -> nav.navigate(Routes.editor(id)) }) }
        composable(Routes.CALENDAR) { CalendarScreen(onBack = { nav.popBackStack() }, onOpenNote = { id -> nav.navigate(Routes.editor(id)) }) }
        composable(Routes.TRASH) { TrashScreen(onBack = { nav.popBackStack() }, onOpenNote = { id -> nav.navigate(Routes.editor(id)) }) }
        composable(Routes.PRIVATE) { PrivateVaultScreen(onBack = { nav.popBackStack() }, onOpenNote = { id -> nav.navigate(Routes.editor(id)) }) }
    }
}

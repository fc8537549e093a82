/*
 * Shows the home screen and turns each of its callbacks into a navigation call. Notes open in the
 * editor by id, a new note opens the editor with id 0, and every other section opens by a fixed
 * route string.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixranex.nothingnotes.ui.home.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scope serves only onNewNote, which runs createNote inside a coroutine launched here instead
 * of in the click handler itself.
 */
class HomeDestination(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        HomeScreen(
            onOpenNote = { id -> nav.navigate(Routes.editor(id)) },
            onNewNoteInFolder = { folderId -> nav.navigate(Routes.editor(0L, folderId)) },
            onOpenFolders = { nav.navigate("folders") },
            onOpenSettings = { nav.navigate("settings") },
            onOpenPrivate = { nav.navigate("private") },
            onOpenPlanner = { nav.navigate("planner") },
            onOpenCalendar = { nav.navigate("calendar") },
            onOpenGraph = { nav.navigate("graph") },
            onNewNote = { scope.launch { createNote(nav) } },
        )
    }
}

/** Opens the editor on a new, unsaved note (id 0); the editor stores it once something is typed. */
internal fun createNote(nav: NavHostController) {
    nav.navigate(Routes.editor(0L))
}

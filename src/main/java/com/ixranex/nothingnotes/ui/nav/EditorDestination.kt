/*
 * Shows the note editor for one back-stack entry, taking the note and folder ids from its
 * arguments and routing the editor's back, plan and linked-note actions through the nav
 * controller.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixranex.nothingnotes.ui.editor.EditorScreen

class EditorDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // When the entry carries no arguments the id becomes 0, the id createNote uses for a new,
        // unsaved note.
        val noteId = entry.arguments?.getLong("noteId") ?: 0L
        // -1 means no folder was passed
        val folderArg = entry.arguments?.getLong("folderId")?.takeIf { it != -1L }
        EditorScreen(
            noteId = noteId,
            initialFolderId = folderArg,
            onBack = { nav.popBackStack() },
            onMakePlan = { id -> nav.navigate(Routes.planSetup(id)) },
            onOpenLinkedNote = { id -> nav.navigate(Routes.editor(id)) },
        )
    }
}

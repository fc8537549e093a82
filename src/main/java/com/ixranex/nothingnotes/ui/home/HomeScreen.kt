/*
 * Builds the home route by layering three things in one Box: the Scaffold with the notes content,
 * a dimming scrim, and the animated side drawer, with the note sheet composed after the Box. A few
 * remembered holders tie these together. drawerOpen is read by the scrim, the back handler and the
 * drawer's visibility, and is passed to both the content and the drawer, so any of them can open
 * or close it. actionsFor holds the note whose sheet is showing, and clearing it to null removes
 * the sheet. snackbarHostState feeds the Scaffold's host and also deleteWithUndo, so the UNDO
 * snackbar from the sheet appears in this Scaffold.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The home route: the notes list (HomeScreenContent) in a Scaffold with the new-note button and
 * the snackbar, the side drawer over it, and the sheet a long press on a note opens.
 *
 * The new-note button starts a note in the chosen folder ([onNewNoteInFolder]) when a folder chip is
 * selected, else a plain new note ([onNewNote]).
 */
@Composable
fun HomeScreen(
    onOpenNote: (Long) -> Unit,
    onNewNoteInFolder: (Long) -> Unit,
    onOpenFolders: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPrivate: () -> Unit,
    onOpenPlanner: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenGraph: () -> Unit,
    onNewNote: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // Kept as a State and read through .value inside the click handlers, so each tap sees the
    // latest selectedFolderId and folders rather than the values from the last composition.
    val uiState = vm.uiState.collectAsState()
    // Hoisted here so the same scroll state drives both the list in the content and the collapse
    // value below.
    val listState = rememberLazyListState()
    // 0 at the top of the list, 1 once it has scrolled 240px or past the first card.
    val collapse = remember(listState) {
        // Readers see a new value only when the computed number changes, so scrolling deep in the
        // list, where the result stays 1, does not recompose them again.
        derivedStateOf {
            // Worked example: item 0 scrolled by 120px gives 120 / 240 = 0.5; item 0 scrolled by
            // 600px gives 2.5, clamped to 1; any later first item gives 1 at once.
            if (listState.firstVisibleItemIndex > 0) 1f
            else (listState.firstVisibleItemScrollOffset / 240f).coerceIn(0f, 1f)
        }
    }
    // This scope is tied to the composition, so the snackbar coroutine launched by deleteWithUndo
    // is cancelled if HomeScreen leaves composition while the snackbar is up.
    val scope = rememberCoroutineScope()
    val drawerOpen = remember { mutableStateOf(false) }
    // null means no sheet. A non-null note composes NoteActionsSheet for it.
    val actionsFor = remember { mutableStateOf<Note?>(null) }
    // One host for the screen, so snackbars queue in order instead of overlapping.
    val snackbarHostState = remember { SnackbarHostState() }

    // Children draw in order, so the scrim covers the Scaffold and the drawer covers the scrim.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.systemBars,
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = {
                        val folderId = uiState.value.selectedFolderId
                        if (folderId != null) onNewNoteInFolder(folderId) else onNewNote()
                    },
                ) {
                    Icon(Icons.Outlined.Add, contentDescription = "New note")
                }
            },
        ) { pad ->
            HomeScreenContent(
                collapse = collapse,
                vm = vm,
                listState = listState,
                onOpenNote = onOpenNote,
                scope = scope,
                drawerOpen = drawerOpen,
                uiState = uiState,
                actionsFor = actionsFor,
                snackbarHostState = snackbarHostState,
            )(pad)
        }

        // Scrim: a tap outside the drawer closes it.
        if (drawerOpen.value) {
            // indication = null drops the ripple, so a tap on the dim layer only closes the
            // drawer.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { drawerOpen.value = false },
                    ),
            )
        }
        // Enabled only while the drawer is open, so at other times Back reaches the normal
        // navigation.
        BackHandler(enabled = drawerOpen.value) { drawerOpen.value = false }
        // Sliding by the full width from the CenterEnd alignment brings the drawer in from the
        // right edge and takes it out the same way.
        AnimatedVisibility(
            visible = drawerOpen.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) {
            // Returns a function applied to the AnimatedVisibility scope. The Today entry hands
            // onOpenNote to the view model, which decides which note to open.
            DrawerSurface(
                drawerOpen = drawerOpen,
                onOpenSettings = onOpenSettings,
                onOpenFolders = onOpenFolders,
                onOpenPrivate = onOpenPrivate,
                onOpenPlanner = onOpenPlanner,
                onOpenCalendar = onOpenCalendar,
                onOpenGraph = onOpenGraph,
                onOpenToday = { vm.openToday(onOpenNote) },
            )(this)
        }
    }

    // Composed outside the Box because ModalBottomSheet shows in its own window. The sheet's
    // buttons call their action and then onDismiss, which clears actionsFor.
    actionsFor.value?.let { note ->
        NoteActionsSheet(
            note = note,
            folders = uiState.value.folders,
            onDismiss = { actionsFor.value = null },
            onTogglePin = { vm.togglePin(note) },
            onDelete = { deleteWithUndo(vm, scope, snackbarHostState, note) },
            onMove = { folderId -> vm.moveNote(note, folderId) },
        )
    }
}

/** Moves [note] to the trash and offers UNDO, which brings the same note back. */
internal fun deleteWithUndo(
    vm: HomeViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    note: Note,
) {
    // The note goes to the trash before the snackbar appears, so it leaves the list at once. UNDO
    // restores the same captured Note object.
    vm.deleteNote(note)
    // Launched so the delete returns at once; showSnackbar suspends until the snackbar is
    // dismissed or its action is pressed.
    scope.launch {
        val result = snackbarHostState.showSnackbar("Note deleted", "UNDO", duration = SnackbarDuration.Long)
        // Any other result (timeout or swipe-away) leaves the note in the trash.
        if (result == SnackbarResult.ActionPerformed) {
            vm.restoreNote(note)
        }
    }
}

/** The long-press sheet: pin or unpin, delete, or move the note to another folder. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoteActionsSheet(
    note: Note,
    folders: List<Folder>,
    onDismiss: () -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
    onMove: (Long?) -> Unit,
) {
    // Called when the sheet is swiped down or its scrim is tapped.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text(
                note.title.ifBlank { "Untitled" },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The label below is fixed when the sheet opens. The sheet closes right after the
            // toggle, so a stale label is never shown.
            TextButton(onClick = { onTogglePin(); onDismiss() }) {
                Text(if (note.pinned) "UNPIN" else "PIN")
            }
            TextButton(onClick = { onDelete(); onDismiss() }) { Text("DELETE") }
            Text(
                "MOVE TO FOLDER",
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // null is "no folder": the note becomes unfiled.
            (listOf<Folder?>(null) + folders).forEach { f ->
                val id = f?.id
                // Picking the folder the note is already in still calls onMove with that same id.
                TextButton(onClick = { onMove(id); onDismiss() }) {
                    // Marks the current folder. For the leading "no folder" row, the id is null,
                    // so the mark shows when the note has no folder.
                    if (note.folderId == id) {
                        Icon(Icons.Outlined.Check, contentDescription = null, Modifier.padding(end = 8.dp))
                    }
                    Text(f?.name?.uppercase() ?: "NO FOLDER")
                }
            }
        }
    }
}

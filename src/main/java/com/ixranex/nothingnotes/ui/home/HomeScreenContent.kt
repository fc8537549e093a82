/*
 * Lays out the home screen as one top-aligned column: a collapsing header with a drawer button, a
 * search field, folder chips, a pinned-count strip, then either an empty message or the notes
 * grid. The content shown comes from uiState, while user actions go back to the view model through
 * handler builders. Long presses write to actionsFor instead, and deletes go through
 * deleteWithUndo with the scope and snackbar host.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.components.DotHeader
import kotlinx.coroutines.CoroutineScope

/**
 * Home screen body, invoked with the scaffold's padding. State is held as State objects and read inside
 * invoke, so the body sees current values each time it runs.
 */
internal class HomeScreenContent(
    private val collapse: State<Float>,
    private val vm: HomeViewModel,
    private val listState: LazyListState,
    private val onOpenNote: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val drawerOpen: MutableState<Boolean>,
    private val uiState: State<HomeUiState>,
    private val actionsFor: MutableState<Note?>,
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Pad is applied before fillMaxSize, so the column fills only the space left inside the
     * scaffold's padding.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header fades and shrinks as the collapse fraction grows
            DotHeader(
                title = "Nothing Notes",
                modifier = Modifier.graphicsLayer {
                    // At collapse 0.5 this gives alpha 0.89, scale 0.96 and a 5 px upward shift;
                    // at 1 it gives 0.78, 0.92 and 10 px.
                    val collapsed = collapse.value
                    alpha = 1f - 0.22f * collapsed
                    scaleX = 1f - 0.08f * collapsed
                    scaleY = 1f - 0.08f * collapsed
                    translationY = -10f * collapsed
                },
                titleFraction = 1f - collapse.value,
                trailing = drawerMenuButton(drawerOpen),
            )

            val query = uiState.value.query

            SearchField(
                query = query,
                onQueryChange = queryChangeHandler(vm),
                collapse = collapse.value,
            )

            Spacer(Modifier.height(14.dp))

            FolderChips(
                folders = uiState.value.folders,
                selected = uiState.value.selectedFolderId,
                onSelect = folderSelectHandler(vm),
            )

            // Counts pinned notes in the same list the grid receives.
            val pinnedCount = uiState.value.notes.count { it.pinned }
            PinnedCountStrip(pinnedCount)

            Spacer(Modifier.height(14.dp))

            if (uiState.value.notes.isEmpty()) {
                // isBlank treats a query of only spaces as no query, so "  " still shows "No notes
                // yet"; any other text shows "No matches".
                EmptyState(text = if (uiState.value.query.isBlank()) "No notes yet" else "No matches")
            } else {
                // A long press only records the note in actionsFor and nothing here clears it;
                // deleting hands the note, the coroutine scope and the snackbar host to
                // deleteWithUndo.
                ResponsiveNotesGrid(
                    notes = uiState.value.notes,
                    folders = uiState.value.folders,
                    listState = listState,
                    onOpenNote = onOpenNote,
                    onLongPressNote = { actionsFor.value = it },
                    onTogglePin = pinHandler(vm),
                    onReorder = reorderHandler(vm),
                    onDeleteWithUndo = { note -> deleteWithUndo(vm, scope, snackbarHostState, note) },
                )
            }
        }
    }
}

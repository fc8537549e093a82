/*
 * Shows the view model's trashed notes in a ListScreen, which gets the empty flag and empty text
 * for when there are none. Each row's title opens the note through onOpenNote, and its two buttons
 * call restore or deleteForever on the view model. New rows come only from the notes flow, so this
 * screen never edits the list itself.
 */
package com.ixranex.nothingnotes.ui.trash

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.ui.components.ListScreen

/**
 * Trashed notes, most recently deleted first, each with RESTORE and DELETE FOREVER. Notes left here
 * for 30 days are purged at start-up.
 */
@Composable
fun TrashScreen(
    onBack: () -> Unit,
    onOpenNote: (Long) -> Unit,
    vm: TrashViewModel = viewModel(),
) {
    // Delegated State: the screen recomposes on each emission of the notes flow.
    val notes by vm.notes.collectAsState()
    // The empty flag is worked out from the same collected list that fills the rows.
    ListScreen(
        title = "TRASH",
        emptyText = "TRASH IS EMPTY",
        empty = notes.isEmpty(),
        onBack = onBack,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keyed by id, so a row that is restored or deleted drops out without the rows after it
        // taking its state.
        items(notes, key = { it.id }) { note ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the width the two buttons leave, and only the title
                // opens the note.
                Text(
                    note.title.ifBlank { "Untitled" },
                    modifier = Modifier.weight(1f).clickable { onOpenNote(note.id) },
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // Runs on tap with no prompt. The row disappears once the notes flow emits without
                // it.
                TextButton(onClick = { vm.restore(note) }) { Text("RESTORE") }
                TextButton(onClick = { vm.deleteForever(note) }) { Text("DELETE FOREVER") }
            }
        }
    }
}

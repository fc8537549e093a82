package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.SubList
import com.mohamedrejeb.richeditor.model.RichTextState
import kotlinx.coroutines.launch

/**
 * The note's sub-lists as orbs ([OrbCluster]) and, while the note holds lists that could move out
 * and the offer was not dismissed, the [OrbOffer]. Approving moves them ([moveListsIntoOrb]) and
 * leaves an undo in [undoable].
 */
@Composable
internal fun ListOrbs(
    lists: List<SubList>,
    onOpen: (SubList) -> Unit,
    offerDismissed: Boolean,
    onDismissOffer: () -> Unit,
    state: State<EditorUiState>,
    richState: RichTextState,
    vm: EditorViewModel,
    undoable: MutableState<UndoableAction?>,
) {
    val scope = rememberCoroutineScope()
    // Lists need a saved note to belong to, so a new note gets no offer until it has an id.
    val candidate by produceState<OrbCandidate?>(null, state.value.content, state.value.noteId) {
        value = null
        if (state.value.noteId != 0L) produceOrbCandidate(this, state)
    }
    OrbCluster(lists, onOpen, Modifier.padding(horizontal = 20.dp))
    val offer = candidate
    if (offer != null && !offerDismissed) {
        OrbOffer(
            offer.listCount,
            offer.itemCount,
            onApprove = {
                onDismissOffer()
                scope.launch { moveListsIntoOrb(richState, offer, vm, undoable) }
            },
            onDismiss = onDismissOffer,
        )
    }
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState

// Moves the checkbox lists (or, for plain text, the detected
// lists) into orbs. It snapshots the HTML first, extracts the lists,
// then loads the leftover HTML back into the editor. One undo gets the
// newly created lists and the original note back.
suspend fun moveListsIntoOrb(
    richState: RichTextState,
    candidate: OrbCandidate,
    vm: EditorViewModel,
    undoable: MutableState<UndoableAction?>,
) {
    // Snapshot before extraction; the undo restores exactly this HTML.
    val before = richState.toHtml()
    val leftover = if (candidate.marked) vm.extractList(before) else vm.extractDetectedLists(before)
    // Null leftover means nothing was extracted, so the editor and undo stay untouched.
    if (leftover != null) {
        // Captured now so the undo gets the ids of these lists.
        val listIds = vm.lastCreatedListIds
        richState.setHtml(leftover)
        vm.onContent(leftover)
        undoable.value = UndoableAction(
            description = if (candidate.listCount == 1) "List moved into an orb" else "${candidate.listCount} lists moved into orbs",
        ) { undoMoveIntoOrb(vm, listIds, richState, before) }
    }
}

// The undo of moveListsIntoOrb: drops the lists it made and puts the note's HTML from before back.
internal suspend fun undoMoveIntoOrb(
    vm: EditorViewModel,
    listIds: List<Long>,
    richState: RichTextState,
    before: String,
) {
    vm.dropLists(listIds)
    richState.setHtml(before)
    vm.onContent(before)
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.data.SubList

// Merges the orb's list back into the note's editor HTML and loads the
// result into the editor. The undo recreates the list and restores the
// previous HTML.
suspend fun dissolveListIntoNote(
    richState: RichTextState,
    vm: EditorViewModel,
    current: SubList,
    undoable: MutableState<UndoableAction?>,
) {
    // Taken before merging; the undo writes this pre-merge HTML back.
    val before = richState.toHtml()
    val merged = vm.dissolveSubList(current, before)
    richState.setHtml(merged)
    // Keeps the view model's content equal to what the editor shows.
    vm.onContent(merged)
    undoable.value = UndoableAction(description = "List put back into the note") {
        // Captures current so the undo recreates this same list.
        restoreListHtml(vm, current, richState, before)
    }
}

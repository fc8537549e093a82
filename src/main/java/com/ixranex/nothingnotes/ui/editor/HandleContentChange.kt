/*
 * Forwards each HTML snapshot to the view model and records it in the undo history, beginning a
 * step from the previous snapshot and committing the new one.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.delay

internal suspend fun handleContentChange(
    html: String,
    vm: EditorViewModel,
    lastHtml: Ref.ObjectRef<String>,
    history: UndoHistory,
    state: State<EditorUiState>,
    applyingHistory: MutableState<Boolean>,
) {
    if (html != state.value.content) vm.onContent(html)
    // Edits from undo or redo only resync lastHtml and clear the flag, so they are not recorded
    // again.
    if (applyingHistory.value) {
        applyingHistory.value = false
        lastHtml.element = html
        return
    }
    if (html == lastHtml.element) return

    // Only the length difference counts, so a same-length replacement scores zero.
    val changeSize = abs(html.length - lastHtml.element!!.length)
    history.begin(lastHtml.element!!)
    lastHtml.element = html

    // Large jumps (paste, cut) are committed at once; small edits are grouped after a pause.
    if (changeSize >= UndoHistory.BULK_CHANGE_CHARS) {
        history.commit(html)
    } else {
        delay(UndoHistory.COALESCE_MILLIS)
        history.commit(html)
    }
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Steps are whole-text snapshots; pending holds the text from before the current edit burst until
 * commit turns it into one undo step.
 */
class UndoHistory {
    private var undo by mutableStateOf<List<String>>(emptyList())
    private var redo by mutableStateOf<List<String>>(emptyList())

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()
    var pending: String? = null
        private set
    // The texts undo and redo took out of the editor since the last edit. A step that starts from
    // one of them is the editor echoing the history's own write, not an edit, so it is not
    // recorded again (that would also wipe the redo steps).
    private var replaced: Set<String> = emptySet()

    fun begin(from: String) {
        if (from in replaced) return
        replaced = emptySet()
        // Only the first begin of a burst counts, so repeated calls keep the earliest text.
        if (pending == null) pending = from
    }

    /** One change away from [before], kept as its own step at once: [begin] and commit together. */
    fun record(before: String) {
        begin(before)
        val base = pending ?: return
        pending = null
        undo = (undo + base).bounded()
        redo = emptyList()
    }

    fun commit(current: String) {
        val base = pending ?: return
        pending = null
        // An edit that ends where it began adds no step and leaves redo intact.
        if (base == current) return
        undo = (undo + base).bounded()
        redo = emptyList()
    }

    fun undo(current: String): String? {
        // Folds any open burst into the history first, so undo reverts it before older steps.
        commit(current)
        val previous = undo.lastOrNull() ?: return null
        undo = undo.dropLast(1)
        redo = (redo + current).bounded()
        pending = null
        replaced = replaced + current
        return previous
    }

    fun redo(current: String): String? {
        val next = redo.lastOrNull() ?: return null
        redo = redo.dropLast(1)
        undo = (undo + current).bounded()
        pending = null
        replaced = replaced + current
        return next
    }

    private fun List<String>.bounded(): List<String> {
        var out = takeLast(MAX_STEPS)
        // keep total size bounded; drop oldest until under budget
        while (out.size > 1 && out.sumOf { it.length } > MAX_CHARS) out = out.drop(1)
        return out
    }

    /** Export the undo and redo steps for persistence (oldest first). */
    fun snapshot(): Pair<List<String>, List<String>> = undo to redo

    /** Replace the history with persisted steps. */
    fun restore(undoSteps: List<String>, redoSteps: List<String>) {
        undo = undoSteps.bounded()
        redo = redoSteps.bounded()
        pending = null
        replaced = emptySet()
    }

    /** Wipe everything. */
    fun clear() {
        undo = emptyList()
        redo = emptyList()
        pending = null
        replaced = emptySet()
    }

    companion object {
        const val MAX_STEPS = 80
        const val MAX_CHARS = 1_000_000
        const val COALESCE_MILLIS = 700L
        const val BULK_CHANGE_CHARS = 40
    }
}

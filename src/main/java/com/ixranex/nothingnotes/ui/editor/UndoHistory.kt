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

    fun begin(from: String) {
        // Only the first begin of a burst counts, so repeated calls keep the earliest text.
        if (pending == null) pending = from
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
        return previous
    }

    fun redo(current: String): String? {
        val next = redo.lastOrNull() ?: return null
        redo = redo.dropLast(1)
        undo = (undo + current).bounded()
        pending = null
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
    }

    /** Wipe everything. */
    fun clear() {
        undo = emptyList()
        redo = emptyList()
        pending = null
    }

    companion object {
        const val MAX_STEPS = 80
        const val MAX_CHARS = 1_000_000
        const val COALESCE_MILLIS = 700L
        const val BULK_CHANGE_CHARS = 40
    }
}

package com.ixranex.nothingnotes.ui.editor

import android.content.Context

/** Saves the undo and redo stacks of the note when the effect is disposed. */
class UndoSaveOnDispose(
    private val history: UndoHistory,
    private val context: Context,
    private val id: Long,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // The snapshot is taken at disposal, so it holds the last edits before the editor leaves.
        history.snapshot().let { (undo, redo) ->
            UndoStore.saveAsync(
                context,
                id,
                undo,
                redo,
            )
        }
    }
}

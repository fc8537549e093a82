package com.ixranex.nothingnotes.ui.editor

import android.content.Context

/** Saves the undo and redo stacks of the note when the effect is disposed. */
class UndoSaveOnDispose(
    private val history: UndoHistory,
    private val context: Context,
    private val id: Long,
    private val current: () -> String,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // An edit burst still open is folded in first, then the snapshot is taken, so it holds the
        // last edits before the editor leaves.
        history.commit(current())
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

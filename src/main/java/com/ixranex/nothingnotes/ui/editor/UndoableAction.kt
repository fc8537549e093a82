package com.ixranex.nothingnotes.ui.editor

/** One reversible editor action. */
data class UndoableAction(
    val message: String,
    // Reverts this action.
    val undo: suspend () -> Unit,
)

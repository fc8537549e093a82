package com.ixranex.nothingnotes.ui.editor

/** One reversible editor action. */
data class UndoableAction(
    val description: String,
    // Reverts this action.
    val undo: suspend () -> Unit,
)

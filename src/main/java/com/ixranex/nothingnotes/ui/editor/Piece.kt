package com.ixranex.nothingnotes.ui.editor

/** A piece of a chunked diff: a run of unchanged text, or a changed region. */
internal sealed interface Piece {
    /**
     * As data classes, two pieces with equal contents compare equal.
     */
    data class Stable(val text: String) : Piece
    data class Changed(val edit: Edit) : Piece
}

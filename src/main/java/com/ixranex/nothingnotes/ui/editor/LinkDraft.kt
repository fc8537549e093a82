package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.data.Note

/** One [[link]] in the middle of being made, and the notes it could be. */
data class LinkDraft(
    /** Offset where the link token starts. */
    val start: Int,
    val query: String,
    val matches: List<Note>
)

/*
 * Bundles a note's fields into one immutable value that compares field by field; folderId may be
 * null.
 */
package com.ixranex.nothingnotes.ui.editor

data class AutoSaveDraft(
    val noteId: Long,
    val title: String,
    val content: String,
    val drawingData: String,
    val folderId: Long?,
    val pinned: Boolean,
    val tags: String
)

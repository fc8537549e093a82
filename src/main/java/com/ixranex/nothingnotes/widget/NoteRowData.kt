/*
 * Holds one note's id, title, preview text and pinned flag for widget rows.
 */
package com.ixranex.nothingnotes.widget

data class NoteRowData(val id: Long, val title: String, val preview: String, val pinned: Boolean)

/*
 * Immutable snapshot of the open note's editable fields, swapped out through copy on each edit;
 * the defaults describe a new note whose id is still 0.
 */
package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.data.Folder

/**
 * createdAt takes the clock time when each instance is built, and loaded stays false until a load
 * has finished.
 */
data class EditorUiState(
    val noteId: Long = 0L,
    val title: String = "",
    val content: String = "",
    val drawingData: String = "",
    val folderId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val folders: List<Folder> = emptyList(),
    val pinned: Boolean = false,
    val pinOrder: Long = Long.MAX_VALUE,
    val sortOrder: Long = Long.MAX_VALUE,
    val tags: String = "",
    val reminderAt: Long = 0L,
    val reminders: List<Long> = emptyList(),
    val placeLat: Double = 0.0,
    val placeLng: Double = 0.0,
    val placeLabel: String = "",
    val shadePinned: Boolean = false,
    val loaded: Boolean = false
)

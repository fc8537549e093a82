package com.ixranex.nothingnotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A note. [content] is its plain text and [drawingData] holds its freehand drawing.
 */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String = "",
    val content: String = "",
    val drawingData: String = "",
    val folderId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val pinned: Boolean = false,
    /** Manual rank within the pinned shelf. [Long.MAX_VALUE] means "follow the default sort". */
    val pinOrder: Long = Long.MAX_VALUE,
    /** Manual rank among unpinned notes. Same semantics as [pinOrder]. */
    val sortOrder: Long = Long.MAX_VALUE,
    /** Empty string = no tags. */
    val tags: String = "",
    /** Set when the note is in the trash; 0 = live. */
    val deletedAt: Long = 0L,
    /** 0 = no reminder. Wall-clock millis when the user wants a nudge. */
    val reminderAt: Long = 0L,
    /** Further reminder times for the same note. */
    val reminders: String = "",
    /** The place tied to this note, named by [placeLabel]. */
    val placeLat: Double = 0.0,
    val placeLng: Double = 0.0,
    val placeLabel: String = "",
    /** Pinned to this device's notification shade. */
    val shadePinned: Boolean = false,
    /** A document this note mirrors; empty means this note was never a document. */
    val sourcePath: String = "",
    /** The [updatedAt] at which this note's body was last synced with its document. Zero means not yet. */
    val sourceSyncedAt: Long = 0L,
)

package com.ixranex.nothingnotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A labelled checklist on a note. */
@Entity(tableName = "sub_lists")
data class SubList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val noteId: Long,
    val label: String = "A",
    val title: String = "",         // optional name for the list
    val colour: Int = 0,
    val items: String = "",         // serialized items
    val createdAt: Long = System.currentTimeMillis(),
)

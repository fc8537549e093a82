/*
 * Room row of the folders table; leaving id at zero lets Room assign one on insert.
 */
package com.ixranex.nothingnotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class Folder(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val locked: Boolean = false,
    val color: Int = 0,
)

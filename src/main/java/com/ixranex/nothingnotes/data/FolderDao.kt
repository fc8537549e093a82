/*
 * Room access to folders: reads return rows oldest first by createdAt, either once or as a Flow
 * that emits again when the table changes, and delete unfiles a folder's notes before removing it.
 */
package com.ixranex.nothingnotes.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<Folder>>

    @Query("SELECT * FROM folders ORDER BY createdAt ASC")
    suspend fun allOnce(): List<Folder>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getById(id: Long): Folder?

    @Query("SELECT * FROM folders WHERE locked = 0 ORDER BY createdAt ASC")
    fun observeNonLocked(): Flow<List<Folder>>

    /**
     * With REPLACE, inserting a Folder whose id already exists swaps out the old row; the returned
     * Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(folder: Folder): Long

    @Update
    suspend fun update(folder: Folder)

    @Delete
    suspend fun deleteRow(folder: Folder)

    @Query("UPDATE notes SET folderId = NULL WHERE folderId = :folderId")
    suspend fun unfileNotes(folderId: Long)

    /** Deletes the folder; its notes, trashed ones too, become unfiled. */
    @Transaction
    suspend fun delete(folder: Folder) {
        // Unfiling first leaves no note pointing at a removed folder; @Transaction commits both
        // steps together or neither.
        unfileNotes(folder.id)
        deleteRow(folder)
    }
}

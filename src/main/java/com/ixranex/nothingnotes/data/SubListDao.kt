/*
 * Room access to the labelled checklists kept per note in sub_lists. Per-note queries sort by
 * createdAt and then id, so lists created in the same millisecond still come back in a fixed
 * order.
 */
package com.ixranex.nothingnotes.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SubListDao {
    @Query("SELECT * FROM sub_lists WHERE noteId = :noteId ORDER BY createdAt, id")
    fun observeForNote(noteId: Long): Flow<List<SubList>>

    @Query("SELECT * FROM sub_lists WHERE noteId = :noteId ORDER BY createdAt, id")
    suspend fun forNote(noteId: Long): List<SubList>

    @Query("SELECT * FROM sub_lists WHERE id = :id")
    suspend fun byId(id: Long): SubList?

    @Query("SELECT * FROM sub_lists")
    fun observeAll(): Flow<List<SubList>>

    @Query("SELECT * FROM sub_lists")
    suspend fun allOnce(): List<SubList>

    @Insert
    suspend fun insert(list: SubList): Long

    @Update
    suspend fun update(list: SubList)

    /**
     * This rewrites only the serialized items column, whereas update replaces every column of the
     * row.
     */
    @Query("UPDATE sub_lists SET items = :items WHERE id = :id")
    suspend fun setItems(id: Long, items: String)

    @Query("DELETE FROM sub_lists WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * This removes all of a note's lists in one statement.
     */
    @Query("DELETE FROM sub_lists WHERE noteId = :noteId")
    suspend fun deleteForNote(noteId: Long)
}

package com.ixranex.nothingnotes.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Live lists leave out trashed notes (deletedAt != 0) and share one order: pinned first, then the
 * manual rank (pinOrder on the pinned shelf, sortOrder below it; [Long.MAX_VALUE] sorts last), then
 * the freshest edit.
 */
@Dao
interface NoteDao {
    @Query(
        "SELECT * FROM notes WHERE deletedAt = 0 ORDER BY pinned DESC, " +
            "CASE WHEN pinned = 1 THEN pinOrder ELSE sortOrder END ASC, updatedAt DESC"
    )
    fun observeAll(): Flow<List<Note>>

    /** Notes that are unfiled or in a folder that is not locked. */
    @Query(
        "SELECT * FROM notes WHERE deletedAt = 0 AND (folderId IS NULL OR folderId NOT IN " +
            "(SELECT id FROM folders WHERE locked = 1)) ORDER BY pinned DESC, " +
            "CASE WHEN pinned = 1 THEN pinOrder ELSE sortOrder END ASC, updatedAt DESC"
    )
    fun observeAllNonLocked(): Flow<List<Note>>

    /** Most recently trashed first. */
    @Query("SELECT * FROM notes WHERE deletedAt != 0 ORDER BY deletedAt DESC")
    fun observeTrash(): Flow<List<Note>>

    @Query(
        "SELECT * FROM notes WHERE deletedAt = 0 AND folderId = :folderId ORDER BY pinned DESC, " +
            "CASE WHEN pinned = 1 THEN pinOrder ELSE sortOrder END ASC, updatedAt DESC"
    )
    fun observeByFolder(folderId: Long): Flow<List<Note>>

    @Query(
        "SELECT * FROM notes WHERE deletedAt = 0 AND folderId IS NULL ORDER BY pinned DESC, " +
            "CASE WHEN pinned = 1 THEN pinOrder ELSE sortOrder END ASC, updatedAt DESC"
    )
    fun observeUnfiled(): Flow<List<Note>>

    /** Trashed or not. */
    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getById(id: Long): Note?

    /** Returns the new row id. */
    @Insert
    suspend fun insert(note: Note): Long

    @Update
    suspend fun update(note: Note)

    /** Every live note, for a backup (which does not carry deletedAt, so trash stays out). */
    @Query("SELECT * FROM notes WHERE deletedAt = 0")
    suspend fun allOnce(): List<Note>

    /**
     * Notes that mirror a document, trashed ones included, so a trashed note's file is not taken
     * for a new one.
     */
    @Query("SELECT * FROM notes WHERE sourcePath != ''")
    suspend fun fromFiles(): List<Note>

    @Query("UPDATE notes SET deletedAt = :at WHERE id = :id")
    suspend fun softDeleteById(id: Long, at: Long)

    @Query("UPDATE notes SET deletedAt = 0 WHERE id = :id")
    suspend fun restoreFromTrash(id: Long)

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun permanentlyDeleteById(id: Long)

    /** Ids of notes trashed before [cutoff]. */
    @Query("SELECT id FROM notes WHERE deletedAt != 0 AND deletedAt < :cutoff")
    suspend fun trashedBefore(cutoff: Long): List<Long>

    @Query("DELETE FROM notes WHERE deletedAt != 0 AND deletedAt < :cutoff")
    suspend fun purgeTrashBefore(cutoff: Long)

    @Query("SELECT * FROM notes WHERE deletedAt = 0 AND (reminders != '' OR reminderAt > 0)")
    suspend fun withReminders(): List<Note>

    @Query("UPDATE notes SET reminderAt = :next, reminders = :times WHERE id = :id")
    suspend fun setReminders(id: Long, next: Long, times: String)

    @Query("SELECT * FROM notes WHERE deletedAt = 0 AND shadePinned = 1")
    suspend fun pinnedToShade(): List<Note>

    @Query("UPDATE notes SET shadePinned = :pinned WHERE id = :id")
    suspend fun setShadePinned(id: Long, pinned: Boolean)

    /** A place of (0, 0) means none. */
    @Query("SELECT * FROM notes WHERE deletedAt = 0 AND (placeLat != 0 OR placeLng != 0)")
    suspend fun withPlaceReminders(): List<Note>

    @Query("UPDATE notes SET placeLat = :lat, placeLng = :lng, placeLabel = :label WHERE id = :id")
    suspend fun setPlace(id: Long, lat: Double, lng: Double, label: String)

    /** Highest manual rank on the pinned shelf, [unset] ranks left out; 0 when there is none. */
    @Query(
        "SELECT COALESCE(MAX(pinOrder), 0) FROM notes " +
            "WHERE deletedAt = 0 AND pinned = 1 AND pinOrder < :unset"
    )
    suspend fun maxPinOrder(unset: Long = Long.MAX_VALUE): Long

    @Query("UPDATE notes SET pinOrder = :pinOrder WHERE id = :id")
    suspend fun updatePinOrder(id: Long, pinOrder: Long)

    /** Sets the rank that governs the note: pinOrder when pinned, else sortOrder. */
    @Query(
        "UPDATE notes SET pinOrder = CASE WHEN pinned = 1 THEN :position ELSE pinOrder END, " +
            "sortOrder = CASE WHEN pinned = 1 THEN sortOrder ELSE :position END WHERE id = :id"
    )
    suspend fun setOrder(id: Long, position: Long)

    /** Each id's position in [ids] becomes its rank, in one transaction. */
    @Transaction
    suspend fun persistOrder(ids: List<Long>) {
        ids.forEachIndexed { position, id -> setOrder(id, position.toLong()) }
    }

    @Query("SELECT COUNT(*) FROM notes WHERE deletedAt = 0 AND folderId = :folderId")
    suspend fun countInFolder(folderId: Long): Int
}

package com.ixranex.nothingnotes.data

import com.ixranex.nothingnotes.util.ReminderTimes
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Thin wrapper over the DAOs.
 */
class NotesRepository(private val db: NotesDatabase) {

    val allNotes: Flow<List<Note>> = db.noteDao().observeAll()
    /** Notes outside locked folders. */
    val visibleNotes: Flow<List<Note>> = db.noteDao().observeAllNonLocked()
    val folders: Flow<List<Folder>> = db.folderDao().observeAll()
    /** Non-locked folders. */
    val visibleFolders: Flow<List<Folder>> = db.folderDao().observeNonLocked()
    /** Live list of trashed notes. */
    val trashNotes: Flow<List<Note>> = db.noteDao().observeTrash()
    val allSubLists: Flow<List<SubList>> = db.subListDao().observeAll()

    fun notesInFolder(folderId: Long): Flow<List<Note>> = db.noteDao().observeByFolder(folderId)

    fun unfiledNotes(): Flow<List<Note>> = db.noteDao().observeUnfiled()

    suspend fun getNote(id: Long): Note? = db.noteDao().getById(id)

    /** Today's daily note — ensures a note titled with today's date exists and returns its id. */
    suspend fun dailyNote(): Long {
        // The title uses the full weekday and month names in the default locale, so a locale
        // change yields a new title and a second daily note.
        val title = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy"))
        // observeAll() is a Flow; take its current value and search it
        val all = db.noteDao().observeAll().first()
        // Matching is by exact title; if several notes share it, the first in the list wins.
        all.firstOrNull { it.title == title }?.let { return it.id }
        return saveNote(Note(title = title))
    }

    /** Insert or update [note]. Returns the note id. */
    suspend fun saveNote(note: Note): Long = withContext(Dispatchers.Default) {
        val now = System.currentTimeMillis()
        // Keep checklist brackets typed as real chars — undo any &lsqb;/&#91; entity encoding
        // that slipped in.
        val clean = note.copy(content = normaliseBrackets(note.content))
        // An id of 0 marks a new row; insert returns the generated id, and createdAt is set only
        // here.
        if (clean.id == 0L) {
            val withTime = clean.copy(createdAt = now, updatedAt = now)
            db.noteDao().insert(withTime)
        } else {
            // The update keeps the caller's createdAt and only refreshes updatedAt.
            db.noteDao().update(clean.copy(updatedAt = now))
            clean.id
        }
    }

    /** Swap any `&lsqb;` / `&lbrack;` / `&#91;` (and their closing forms) back to the literal `[`/`]` chars. */
    private fun normaliseBrackets(content: String): String {
        // Every encoded form starts with '&', so content without one cannot change.
        if ('&' !in content) return content // fast path — nothing encoded
        return content
            .replace("&lsqb;", "[").replace("&lbrack;", "[").replace("&#91;", "[")
            .replace("&rsqb;", "]").replace("&rbrack;", "]").replace("&#93;", "]")
    }

    /** Soft-delete: move [note] to the trash for 30 days (restorable). */
    suspend fun deleteNote(note: Note) {
        db.noteDao().softDeleteById(note.id, System.currentTimeMillis())
    }

    suspend fun deleteNoteById(id: Long) {
        db.noteDao().softDeleteById(id, System.currentTimeMillis())
    }

    /** Undo a delete: bring the trashed row back, same note id. */
    suspend fun restoreNote(note: Note): Long = note.id.also { db.noteDao().restoreFromTrash(it) }

    /** Move a trashed note back to the main feed, same note id. */
    suspend fun restoreFromTrash(id: Long) {
        db.noteDao().restoreFromTrash(id)
    }

    /** Permanently delete one note from the trash. */
    suspend fun permanentlyDelete(id: Long) {
        db.noteDao().permanentlyDeleteById(id)
    }

    /** Trash older than 30 days is purged. Returns the purged ids so the caller can cancel their alarms. */
    suspend fun purgeExpiredTrash(): List<Long> {
        // 2_592_000_000 ms is 30 × 24 × 60 × 60 × 1000, so anything trashed more than 30 days ago
        // falls before this cutoff.
        val cutoff = System.currentTimeMillis() - 2_592_000_000L // 30 days
        // The ids must be read before the purge below; once the rows are gone there is nothing
        // left to report for alarm cancellation.
        val expired = db.noteDao().trashedBefore(cutoff)
        db.noteDao().purgeTrashBefore(cutoff)
        return expired
    }

    /**
     * Heal `&lsqb;`/`&rsqb;`-style entities stored in note bodies. Rewrites only the notes that
     * contain them and returns how many were changed.
     */
    suspend fun repairBracketEntities(): Int {
        val entityRegex = Regex("&(?:lsqb|lbrack|#91);|&(?:rsqb|rbrack|#93);")
        var repaired = 0
        db.noteDao().observeAll().first().forEach { note ->
            if (entityRegex.containsMatchIn(note.content)) {
                // Every opening form (lsqb, lbrack, #91) contains an "l" or "91" and no closing
                // form does, so that test alone picks the bracket.
                val fixed = entityRegex.replace(note.content) { m ->
                    if (m.value.contains("l") || m.value.contains("91")) "[" else "]"
                }
                // This writes straight to the DAO instead of going through saveNote, so updatedAt
                // stays unchanged by the repair.
                db.noteDao().update(note.copy(content = fixed))
                repaired++
            }
        }
        return repaired
    }

    // --- Reminders ---
    suspend fun notesWithReminders(): List<Note> = db.noteDao().withReminders()

    /** Save [times] and arm the next reminder. */
    suspend fun setReminders(id: Long, times: String) {
        // The next trigger is computed from the same times string and stored with it, so the two
        // stay in step.
        val next = ReminderTimes.next(times)
        db.noteDao().setReminders(id, next, times)
    }

    fun subListsOf(noteId: Long): Flow<List<SubList>> = db.subListDao().observeForNote(noteId)

    suspend fun subListById(id: Long): SubList? = db.subListDao().byId(id)

    suspend fun subLists(noteId: Long): List<SubList> = db.subListDao().forNote(noteId)

    suspend fun addSubList(list: SubList): Long = db.subListDao().insert(list)

    suspend fun updateSubListItems(id: Long, items: String) {
        db.subListDao().setItems(id, items)
    }

    suspend fun deleteSubList(id: Long) {
        db.subListDao().delete(id)
    }

    suspend fun notesPinnedToShade(): List<Note> = db.noteDao().pinnedToShade()

    suspend fun setShadePinned(id: Long, pinned: Boolean) {
        db.noteDao().setShadePinned(id, pinned)
    }

    suspend fun notesWithPlaceReminders(): List<Note> = db.noteDao().withPlaceReminders()

    suspend fun setPlace(id: Long, lat: Double, lng: Double, label: String) {
        db.noteDao().setPlace(id, lat, lng, label)
    }

    /**
     * New pins go one above the current highest order.
     */
    suspend fun nextPinOrder(): Long = db.noteDao().maxPinOrder() + 1

    suspend fun updatePinOrder(id: Long, pinOrder: Long) {
        db.noteDao().updatePinOrder(id, pinOrder)
    }

    /** Persist a manual order of the given note ids. */
    suspend fun persistOrder(orderedIds: List<Long>) {
        db.noteDao().persistOrder(orderedIds)
    }

    // --- Folders ---
    suspend fun saveFolder(folder: Folder): Long =
        if (folder.id == 0L) db.folderDao().insert(folder) else { db.folderDao().update(folder); folder.id }

    suspend fun deleteFolder(folder: Folder) {
        db.folderDao().delete(folder)
    }

    suspend fun countNotesInFolder(folderId: Long): Int = db.noteDao().countInFolder(folderId)
}

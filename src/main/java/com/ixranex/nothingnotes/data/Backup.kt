package com.ixranex.nothingnotes.data

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Export everything (notes, folders, sub-lists) to a single JSON file the user picks, and import
 * it back.
 *
 * It exports **all** folders regardless of lock state: it's the user's own backup of their own
 * notes, and it only ever goes where they put it. On import an existing folder with the same name
 * is merged into rather than duplicated, so importing the same file twice is harmless.
 *
 * The format is versioned so a file with an unsupported format fails with a clear message
 * instead of silently importing garbage.
 */
object Backup {

    private const val FORMAT = 1

    /**
     * For import, the counts cover only rows actually inserted, not merged or skipped ones.
     */
    data class Counts(val notes: Int, val folders: Int, val lists: Int) {
        val isEmpty: Boolean get() = notes == 0 && folders == 0 && lists == 0
    }

    /** A filesystem-safe default name: `nothing-notes-yyyy-MM-dd-HHmm.json`. */
    fun suggestedFileName(): String {
        // Locale.US keeps the digits ASCII whatever the device locale, and HHmm avoids colons,
        // which some filesystems reject.
        val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
        return "nothing-notes-$stamp.json"
    }

    suspend fun export(context: Context, db: NotesDatabase, target: Uri): Counts =
        withContext(Dispatchers.IO) {
            val notes = db.noteDao().allOnce()
            val folders = db.folderDao().allOnce()
            val lists = db.subListDao().allOnce()

            val root = JSONObject().apply {
                put("format", FORMAT)
                put("exportedAt", System.currentTimeMillis())
                put("folders", JSONArray().apply { folders.forEach { put(it.toJson()) } })
                put("notes", JSONArray().apply { notes.forEach { put(it.toJson()) } })
                put("lists", JSONArray().apply { lists.forEach { put(it.toJson()) } })
            }

            // "wt" truncates the target, so a shorter export never leaves the tail of an older
            // file behind.
            val stream = context.contentResolver.openOutputStream(target, "wt")
                ?: error("Could not open $target for writing")
            stream.use { it.write(root.toString(2).toByteArray(Charsets.UTF_8)) }

            Counts(notes.size, folders.size, lists.size)
        }

    /**
     * Import a backup written by [export]. Returns how much was added.
     *
     * Ids in the file are on the *exporting* install; we insert with fresh ids and carry a small
     * map so sub-lists follow their note and notes follow their folder.
     */
    suspend fun import(context: Context, db: NotesDatabase, source: Uri): Counts =
        withContext(Dispatchers.IO) {
            val text = context.contentResolver.openInputStream(source)?.use {
                it.readBytes().decodeToString()
            } ?: error("Could not open $source")

            val root = JSONObject(text)
            val format = root.optInt("format", 0)
            // A file without "format" reads as 0 and fails this check.
            require(format in 1..FORMAT) { "This file was written by a newer version of the app." }

            // Both maps are keyed by the ids in the file and hold the ids just assigned on this
            // install.
            val folderIdMap = LinkedHashMap<Long, Long>()
            val noteIdMap = LinkedHashMap<Long, Long>()
            var addedFolders = 0
            var addedNotes = 0
            var addedLists = 0

            // Folders first, merged by name.
            val existingFolders = db.folderDao().allOnce().associateBy { it.name.lowercase() }
            root.optJSONArray("folders")?.forEachObject { obj ->
                val folder = obj.toFolder()
                val existing = existingFolders[folder.name.lowercase()]
                // getLong throws when "id" is missing, which ends the import. A merged folder
                // reuses the local id and is not counted as added.
                folderIdMap[obj.getLong("id")] = if (existing != null) {
                    existing.id
                } else {
                    addedFolders++
                    db.folderDao().insert(folder.copy(id = 0))
                }
            }

            // Notes. A note that already exists (same title, same created-at) is left alone.
            val existingNotes = db.noteDao().allOnce()
            val seen = existingNotes.mapTo(HashSet()) { it.createdAt to it.title }
            root.optJSONArray("notes")?.forEachObject { obj ->
                val note = obj.toNote()
                // add() returns false both for notes already on the device and for repeats within
                // the file, so each (createdAt, title) pair is inserted at most once.
                if (!seen.add(note.createdAt to note.title)) return@forEachObject
                // A folderId that is not in the map becomes null, so the note is imported without
                // a folder.
                val id = db.noteDao().insert(
                    note.copy(id = 0, folderId = note.folderId?.let(folderIdMap::get))
                )
                noteIdMap[obj.getLong("id")] = id
                addedNotes++
            }

            root.optJSONArray("lists")?.forEachObject { obj ->
                val list = obj.toSubList()
                // Only notes inserted by this import are in the map, so lists belonging to skipped
                // or absent notes are dropped. Re-importing the same file adds no lists.
                val newNoteId = noteIdMap[list.noteId] ?: return@forEachObject
                db.subListDao().insert(list.copy(id = 0, noteId = newNoteId))
                addedLists++
            }

            Counts(addedNotes, addedFolders, addedLists)
        }

    // ---- (de)serialisation ----

    private fun Note.toJson() = JSONObject().apply {
        put("id", id); put("title", title); put("content", content); put("drawingData", drawingData)
        // put with a null value removes the key, so NULL is written explicitly. On import, isNull
        // treats both NULL and an absent key as no folder.
        put("folderId", folderId ?: JSONObject.NULL)
        put("createdAt", createdAt); put("updatedAt", updatedAt)
        put("pinned", pinned); put("pinOrder", pinOrder); put("sortOrder", sortOrder)
        put("tags", tags); put("reminderAt", reminderAt); put("reminders", reminders)
        put("placeLat", placeLat); put("placeLng", placeLng); put("placeLabel", placeLabel)
        put("shadePinned", shadePinned)
    }

    /**
     * The file's id is discarded here. Callers read it from the JSON object directly to build the
     * id maps.
     */
    private fun JSONObject.toNote() = Note(
        id = 0,
        title = optString("title"),
        content = optString("content"),
        drawingData = optString("drawingData"),
        folderId = if (isNull("folderId")) null else optLong("folderId"),
        createdAt = optLong("createdAt", System.currentTimeMillis()),
        updatedAt = optLong("updatedAt", System.currentTimeMillis()),
        pinned = optBoolean("pinned"),
        pinOrder = optLong("pinOrder", Long.MAX_VALUE),
        sortOrder = optLong("sortOrder", Long.MAX_VALUE),
        tags = optString("tags"),
        deletedAt = 0L,
        reminderAt = optLong("reminderAt"),
        reminders = optString("reminders"),
        placeLat = optDouble("placeLat", 0.0),
        placeLng = optDouble("placeLng", 0.0),
        placeLabel = optString("placeLabel"),
        shadePinned = optBoolean("shadePinned"),
    )

    private fun Folder.toJson() = JSONObject().apply {
        put("id", id); put("name", name); put("createdAt", createdAt)
        put("locked", locked); put("color", color)
    }

    private fun JSONObject.toFolder() = Folder(
        name = optString("name"),
        createdAt = optLong("createdAt", System.currentTimeMillis()),
        locked = optBoolean("locked"),
        color = optInt("color"),
    )

    private fun SubList.toJson() = JSONObject().apply {
        put("id", id); put("noteId", noteId); put("label", label); put("title", title)
        put("colour", colour); put("items", items); put("createdAt", createdAt)
    }

    private fun JSONObject.toSubList() = SubList(
        noteId = optLong("noteId"),
        label = optString("label"),
        title = optString("title"),
        colour = optInt("colour"),
        items = optString("items"),
        createdAt = optLong("createdAt", System.currentTimeMillis()),
    )

    private inline fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        // Entries that are not objects, including nulls, are skipped without an error.
        for (i in 0 until length()) optJSONObject(i)?.let(block)
    }
}

package com.ixranex.nothingnotes.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.pick
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.stubs.documents.FolderStubProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Backup: export to a JSON file (format 1) and import one back, merging folders by name,
 * skipping notes already there and remapping ids. The file picker is another app: the test plays
 * it, handing back a file of a folder on this machine (FolderStubProvider).
 */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun exportThenImportMerging() {
        val dir = Files.createTempDirectory("backup").toFile()
        Robolectric.buildContentProvider(FolderStubProvider::class.java).create(FolderStubProvider.info(app, dir))
        val (work, memo) = runBlocking {
            val work = app.repository.saveFolder(Folder(name = "Work"))
            val memo = app.repository.saveNote(Note(title = "Memo", content = "<p>call Sam</p>", folderId = work))
            app.repository.addSubList(SubList(noteId = memo, items = "[ ] agenda"))
            work to memo
        }
        rule.openSettings().use { scenario ->
            rule.tapText("Save a backup")
            pick(scenario, "backup.json")
            rule.waitForText("Saved 1 notes, 1 folders, 1 lists")
            val saved = JSONObject(File(dir, "backup.json").readText())
            assertEquals(1, saved.getInt("format"))
            assertEquals("Memo", saved.getJSONArray("notes").getJSONObject(0).getString("title"))

            // A file from another install: the same folder and note (ids differ), plus a new note with a list.
            val memoJson = saved.getJSONArray("notes").getJSONObject(0)
            val other = JSONObject().put("format", 1)
                .put("folders", JSONArray().put(JSONObject().put("id", 7).put("name", "work")))
                .put("notes", JSONArray()
                    .put(JSONObject(memoJson.toString()).put("id", 40).put("folderId", 7))
                    .put(JSONObject().put("id", 41).put("title", "Imported").put("content", "<p>new</p>").put("folderId", 7).put("createdAt", 5L)))
                .put("lists", JSONArray().put(JSONObject().put("noteId", 41).put("items", "[ ] one")))
            File(dir, "other.json").writeText(other.toString())
            rule.tapText("Restore from a backup")
            pick(scenario, "other.json")
            rule.waitForText("Added 1 notes, 0 folders, 1 lists")
        }
        val notes = runBlocking { app.repository.allNotes.first() }
        val imported = notes.single { it.title == "Imported" }
        assertEquals(work, imported.folderId)
        assertEquals(1, notes.count { it.title == "Memo" })
        assertEquals(listOf(imported.id), runBlocking { app.repository.allSubLists.first() }.map { it.noteId }.filter { it != memo })
        assertEquals(listOf(work), runBlocking { app.repository.folders.first() }.map { it.id })
    }

    /** Plays the file picker, handing back [name]'s document, and lets the app take it. */
    private fun pick(scenario: ActivityScenario<MainActivity>, name: String) {
        scenario.pick(name)
        rule.settle(500)
    }
}

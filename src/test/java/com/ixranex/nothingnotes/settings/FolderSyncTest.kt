package com.ixranex.nothingnotes.settings

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.stubs.documents.FolderStubProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Folder sync: two-way sync with a folder of Markdown files (another app's, played by
 * FolderStubProvider over a folder on this machine): a new file becomes a note in the folder named
 * by its path, a note changed here is written back, a file changed on both sides gets a
 * "(from phone)" copy, and the folder can be forgotten.
 */
@RunWith(RobolectricTestRunner::class)
class FolderSyncTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun syncsBothWaysAndForgets() {
        val dir = Files.createTempDirectory("vault").toFile()
        val plan = File(dir, "Ideas/Plan.md").apply { parentFile!!.mkdirs(); writeText("# Trip\n\nPack **boots**\n") }
        Robolectric.buildContentProvider(FolderStubProvider::class.java).create(FolderStubProvider.info(app, dir))
        val repo = app.repository
        rule.openSettings().use { scenario ->
            rule.tapText("Choose a folder")
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.action)
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(FolderStubProvider.treeUri()))
            }
            rule.settle(500)
            rule.waitForText("Added 1")
            val note = runBlocking { repo.allNotes.first() }.single()
            assertEquals("Trip", note.title)
            assertTrue(note.content, note.content.contains("<b>boots</b>") || note.content.contains("<strong>boots</strong>"))
            assertEquals("Ideas", runBlocking { repo.folders.first() }.single { it.id == note.folderId }.name)

            // Changed here only: written back to the file.
            runBlocking { app.database.noteDao().update(note.copy(content = "<p>Pack a map</p>", updatedAt = note.sourceSyncedAt + 5_000)) }
            rule.tapText("Sync now")
            rule.waitForText("Wrote 1 back")
            assertTrue(plan.readText(), plan.readText().contains("Pack a map"))

            // Changed on both sides: the file stays, the phone's version lands beside it.
            val synced = runBlocking { repo.getNote(note.id)!! }
            runBlocking { app.database.noteDao().update(synced.copy(content = "<p>Phone words</p>", updatedAt = synced.sourceSyncedAt + 5_000)) }
            plan.writeText("# Trip\n\nDisk words\n")
            plan.setLastModified(synced.sourceSyncedAt + 10_000)
            rule.tapText("Sync now")
            rule.waitForText("(from phone)", substring = true)
            assertTrue(plan.readText().contains("Disk words"))
            assertTrue(File(dir, "Ideas/Plan (from phone).md").readText().contains("Phone words"))

            // The conflict is settled: a later edit of the file comes in, with no conflict again.
            plan.writeText("# Trip\n\nLater words\n")
            plan.setLastModified(synced.sourceSyncedAt + 20_000)
            rule.tapText("Sync now")
            rule.waitForText("updated 1 from the folder", substring = true)
            assertTrue(runBlocking { repo.getNote(note.id)!! }.content.contains("Later words"))

            rule.tapText("Forget this folder")
            rule.waitForData { app.settings.vaultUri.first().isEmpty() }
            rule.waitForText("Choose a folder")
        }
    }
}

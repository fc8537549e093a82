package com.ixranex.nothingnotes.home

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.FolderPalette
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.launchApp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The drawer and the screens it leads to, down to the database. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()
    private val repo get() = app.repository
    private val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy"))

    /** Job 6: the drawer lists every destination; today's note is made once, then reopened. */
    @Test
    fun drawer() {
        rule.launchApp().use { scenario ->
            rule.waitForHome()
            rule.tapDescription("Menu")
            for (label in listOf("PLANNER", "TODAY'S NOTE", "CALENDAR", "CONNECTIONS", "MANAGE FOLDERS", "PRIVATE FOLDER", "SETTINGS")) {
                rule.waitForText(label)
            }
            rule.tapText("TODAY'S NOTE")
            rule.waitForEditor(today)
            rule.back(scenario)
            rule.waitForHome()
            rule.openDrawerItem("TODAY'S NOTE")
            rule.waitForEditor(today)
            assertEquals(1, runBlocking { repo.allNotes.first() }.count { it.title == today })
            rule.back(scenario)
            rule.openDrawerItem("PRIVATE FOLDER")
            rule.waitForText("PRIVATE VAULT")
            rule.back(scenario)
            rule.openDrawerItem("SETTINGS")
            rule.waitForText("Trash bin")
        }
    }

    /**
     * Job 7: create, rename, recolour, lock and unlock, delete (its notes become unfiled). On the
     * default screen size: a text field in a dialog never idles under a size qualifier
     * (robolectric/robolectric#8460).
     */
    @Test
    fun folders() {
        rule.launchApp().use {
            rule.openDrawerItem("MANAGE FOLDERS")
            rule.waitForText("NO FOLDERS YET")
            rule.tapText("+ NEW")
            // Text is set without focusing the field: a focused field in a dialog never idles here.
            rule.onNode(hasSetTextAction()).performTextReplacement("Work")
            rule.tapText("SAVE")
            rule.waitForText("WORK")
            val folder = runBlocking { repo.folders.first().single() }
            assertEquals("Work", folder.name)
            val noteId = runBlocking { repo.saveNote(Note(title = "Memo", folderId = folder.id)) }

            rule.tapDescription("Rename")
            rule.onNode(hasSetTextAction()).performTextReplacement("Jobs")
            rule.tapText("SAVE")
            rule.waitForData { repo.folders.first().single().name == "Jobs" }

            rule.tapDescription("Folder colour")
            rule.tapDescription("Colour 2")
            rule.waitForData { repo.folders.first().single().color == FolderPalette[1] }

            rule.tapDescription("Lock folder")
            rule.waitForData { repo.folders.first().single().locked }
            rule.tapDescription("Unlock folder")
            rule.waitForData { !repo.folders.first().single().locked }

            rule.tapDescription("Delete folder")
            rule.waitForText("DELETE FOLDER?")
            rule.tapText("DELETE")
            rule.waitForData { repo.folders.first().isEmpty() }
            assertEquals(null, runBlocking { repo.getNote(noteId) }!!.folderId)
        }
    }

    /** Job 8: start-up purges month-old trash; the trash screen restores and deletes forever. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp") // the settings list reaches "Trash bin" without scrolling
    fun trash() {
        val dao = app.database.noteDao()
        val (old, kept) = runBlocking {
            val old = repo.saveNote(Note(title = "Ancient"))
            dao.softDeleteById(old, System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000)
            val kept = repo.saveNote(Note(title = "Recent"))
            repo.deleteNote(repo.getNote(kept)!!)
            app.database.planDao().insertPlan(Plan(noteId = kept, startEpochDay = LocalDate.now().toEpochDay(), calendarId = 1))
            old to kept
        }
        app.onCreate() // start-up again, over the trash just made
        rule.launchApp().use {
            rule.waitForData { repo.getNote(old) == null }
            rule.openDrawerItem("SETTINGS")
            rule.tapText("Trash bin")
            rule.waitForText("Recent")
            rule.tapText("RESTORE")
            rule.waitForData { repo.getNote(kept)?.deletedAt == 0L }
            rule.waitForText("TRASH IS EMPTY")

            runBlocking { repo.deleteNote(repo.getNote(kept)!!) }
            rule.tapText("DELETE FOREVER")
            rule.waitForData { repo.getNote(kept) == null && app.database.planDao().getPlanForNote(kept) == null }
        }
    }

    /** Job 9: the calendar lists notes under the day they were written; a tap opens one. */
    @Test
    fun calendar() {
        runBlocking { repo.saveNote(Note(title = "Diary", content = "<p>dear diary</p>")) }
        rule.launchApp().use {
            rule.openDrawerItem("CALENDAR")
            rule.waitForText(today.uppercase())
            rule.tapText("Diary")
            rule.waitForEditor("Diary")
        }
    }

    /** Job 10: linked notes are drawn as connected dots; a note linked to nothing is left out. */
    @Test
    fun connections() {
        runBlocking {
            repo.saveNote(Note(title = "Alpha", content = "<p>see [[Beta]]</p>"))
            repo.saveNote(Note(title = "Beta", content = "<p>the other end</p>"))
            repo.saveNote(Note(title = "Loner", content = "<p>no links</p>"))
        }
        rule.launchApp().use {
            rule.openDrawerItem("CONNECTIONS")
            rule.waitForDescription("Alpha")
            assertTrue(rule.onAllNodesWithContentDescription("Loner").fetchSemanticsNodes().isEmpty())
            rule.tapDescription("Beta")
            rule.waitForEditor("Beta")
        }
    }
}

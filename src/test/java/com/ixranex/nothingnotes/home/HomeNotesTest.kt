/*
 * Drives the home list end to end under Robolectric on a tall 400×1400 dp screen. Each test seeds
 * notes and folders straight through the repository, launches the app, then acts through the
 * Compose semantics tree. It checks both what the screen shows and what the database holds,
 * waiting through the kit's waitOn, which runs the main looper where database results land.
 * freshApp runs before every test, so WorkManager and the view-model factory belong to that test's
 * application.
 */
package com.ixranex.nothingnotes.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.launchApp
import com.ixranex.nothingnotes.settle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home list (browse, search, new and open, delete with undo, pin, reorder, move to a folder), from MainActivity down to the database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeNotesTest {
    /**
     * The empty rule owns no activity; launchApp starts one per test, and the rule only finds and
     * drives nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()
    /**
     * A getter, so it reads app.repository each time rather than keeping the first test's
     * repository.
     */
    private val repo get() = app.repository

    private fun longPress(text: String) {
        // Waits first, because a touch on a node not yet shown fails at once instead of waiting.
        rule.waitForText(text)
        rule.onNodeWithText(text).performTouchInput { longClick() }
    }

    /**
     * Top edge in root coordinates; a smaller value is higher on screen, which is how card order
     * is compared.
     */
    private fun top(text: String) = rule.onNodeWithText(text).bounds().top

    /** Job 1: pinned first; search over title, tags, body and checklist text; folder chips; empty state. */
    @Test
    fun browseAndSearch() {
        // Blocking, so every row exists before the app launches and reads the list.
        runBlocking {
            repo.saveNote(Note(title = "Alpha", content = "<p>apple pie</p>", sortOrder = 0))
            // Zed is pinned but has no sortOrder, yet it must sit above Alpha (sortOrder 0).
            repo.saveNote(Note(title = "Zed", content = "<p>zebra crossing</p>", pinned = true, pinOrder = 1))
            repo.saveNote(Note(title = "Cee", content = "<p>cherry</p>", tags = "work", sortOrder = 1))
            val dates = repo.saveNote(Note(title = "Dee", content = "<p>dates</p>", sortOrder = 2))
            // saveNote returns the new row's id, so the checklist "banana" belongs to Dee, and a
            // search for banana must surface Dee's body "dates".
            repo.addSubList(SubList(noteId = dates, items = "banana"))
            val trips = repo.saveFolder(Folder(name = "Trips"))
            repo.saveNote(Note(title = "Eee", content = "<p>elephant</p>", folderId = trips))
        }
        rule.launchApp().use {
            rule.waitForText("apple pie")
            rule.waitForText("elephant")
            assertTrue(top("zebra crossing") < top("apple pie"))
            rule.waitForText("1 PINNED")

            // onNode demands exactly one match, so the home screen must show a single text field:
            // the search box.
            val search = rule.onNode(hasSetTextAction())
            // The four queries hit a title, a tag, a body and a checklist item, in that order;
            // each is paired with the body text that must appear.
            val queries = listOf("alpha" to "apple pie", "work" to "cherry", "zebra" to "zebra crossing", "banana" to "dates")
            for ((query, hit) in queries) {
                search.performTextClearance()
                search.performTextInput(query)
                rule.waitForText(hit)
                // Elephant vanishing proves the list was filtered, not only that the hit is
                // present.
                rule.waitForNoText("elephant")
            }
            search.performTextClearance()
            search.performTextInput("nothing like this")
            rule.waitForText("NO MATCHES")
            search.performTextClearance()

            // The chip shows the folder name upper-cased, "Trips" as TRIPS.
            rule.tapText("TRIPS")
            rule.waitForText("elephant")
            rule.waitForNoText("apple pie")
        }
    }

    /** Job 2: the new-note button, a card tap, and a new note in the chosen folder. */
    @Test
    fun newNoteAndOpenNote() {
        runBlocking {
            repo.saveNote(Note(title = "Shopping", content = "<p>eggs and flour</p>"))
            repo.saveFolder(Folder(name = "Work"))
        }
        rule.launchApp().use { scenario ->
            rule.waitForHome()
            rule.tapDescription("New note")
            rule.waitForEditor("")
            rule.back(scenario)
            rule.waitForHome()

            rule.tapText("eggs and flour")
            rule.waitForEditor("Shopping")
            rule.back(scenario)
            rule.waitForHome()

            rule.tapText("WORK")
            // The chip must be selected before the new note is made, so that the note takes that
            // folder.
            rule.waitOn { rule.onAllNodes(hasText("WORK") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            rule.tapDescription("New note")
            rule.waitForEditor("")
            rule.waitForText("WORK") // the editor's folder pill
        }
    }

    /** Job 3: delete moves the note to the trash; UNDO brings back the same row. */
    @Test
    fun deleteWithUndo() {
        val id = runBlocking { repo.saveNote(Note(title = "Temp", content = "<p>to be deleted</p>")) }
        rule.launchApp().use {
            longPress("to be deleted")
            rule.tapText("DELETE")
            // A missing row reads as 0 here, so only a row that still exists with a nonzero
            // deletedAt passes; a hard delete would keep waiting.
            rule.waitForData { (repo.getNote(id)?.deletedAt ?: 0L) != 0L }
            rule.waitForNoText("to be deleted")
            rule.tapText("UNDO")
            rule.waitForData { repo.getNote(id)?.deletedAt == 0L }
            rule.waitForText("to be deleted")
            // Exactly one row proves UNDO restored the original rather than inserting a copy.
            assertEquals(1, runBlocking { app.database.noteDao().allOnce() }.size)
        }
    }

    /** Job 3, by swipe: a card swiped away beside another comes back on UNDO and stays. */
    @Test
    fun swipeDeleteUndo() {
        // runBlocking returns its last value, so id is Temp's.
        val id = runBlocking {
            repo.saveNote(Note(title = "Keep", content = "<p>stays put</p>", sortOrder = 0))
            repo.saveNote(Note(title = "Temp", content = "<p>swiped away</p>", sortOrder = 1))
        }
        rule.launchApp().use {
            rule.waitForText("swiped away")
            rule.onNodeWithText("swiped away").performTouchInput { swipeLeft() }
            rule.waitForData { (repo.getNote(id)?.deletedAt ?: 0L) != 0L }
            rule.tapText("UNDO")
            rule.waitForText("swiped away")
            // Checked again after time has passed, so the restore must hold, not only appear.
            rule.settle(2_000)
            assertEquals(0L, runBlocking { repo.getNote(id)?.deletedAt })
            rule.waitForText("swiped away")
        }
    }

    /** Job 4: pin from the sheet, then drag a card above another by its grip. */
    @Test
    fun pinAndReorder() {
        val ids = runBlocking {
            listOf("first body", "second body", "third body").mapIndexed { i, body ->
                repo.saveNote(Note(title = "Note $i", content = "<p>$body</p>", sortOrder = i.toLong()))
            }
        }
        rule.launchApp().use {
            longPress("third body")
            rule.tapText("PIN")
            rule.waitForData { repo.getNote(ids[2])?.pinned == true }
            rule.waitOn { top("third body") < top("first body") }

            // Drag "second body" up over "first body".
            val rise = top("second body") - top("first body")
            rule.handleOf("second body").performTouchInput {
                down(center)
                // Twenty steps of rise/16 move the grip 1.25 × rise: with rise 100 px, 20 × 6.25 =
                // 125 px, a quarter gap past first body's top.
                repeat(20) { moveBy(Offset(0f, -rise / 16f)) }
                up()
            }
            // A lower sortOrder puts second body ahead; !! fails the wait if either row is gone.
            rule.waitForData { repo.getNote(ids[1])!!.sortOrder < repo.getNote(ids[0])!!.sortOrder }
            rule.waitOn { top("second body") < top("first body") }
        }
    }

    /** Job 5: the long-press sheet moves a note into a folder and back out. */
    @Test
    fun moveToFolder() {
        val (id, ideas) = runBlocking {
            repo.saveNote(Note(title = "Loose", content = "<p>a loose thought</p>")) to repo.saveFolder(Folder(name = "Ideas"))
        }
        rule.launchApp().use {
            // Waiting for the IDEAS chip ensures the folder is loaded before the sheet lists it.
            rule.waitForText("IDEAS")
            longPress("a loose thought")
            rule.waitForText("MOVE TO FOLDER")
            // The chip row also shows IDEAS; the sheet's button comes last.
            rule.onAllNodes(hasText("IDEAS") and hasClickAction()).onLast().performClick()
            rule.waitForData { repo.getNote(id)?.folderId == ideas }
            longPress("a loose thought")
            // NO FOLDER must clear folderId to null, not leave the old id.
            rule.tapText("NO FOLDER")
            rule.waitForData { repo.getNote(id)?.folderId == null }
        }
    }
}

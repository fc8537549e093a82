/*
 * Runs the editor's jobs end to end under Robolectric, using EditorKit's helpers. Each test
 * launches MainActivity on a stored note, acts as a user would, then reads the note, its
 * sub-lists, settings or files back from the app. The checks cover saved fields, the formatting
 * toolbar, checklist mode, drawing, undo history on disk, [[links]], lists moved into orbs, focus
 * and typewriter modes, gestures, smart quotes, images and sharing. Waits run in app time through
 * settle, so each saved state is read only after the save has had time to land.
 */
package com.ixranex.nothingnotes.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import com.ixranex.nothingnotes.addAccelerometer
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Gesture
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.drag
import com.ixranex.nothingnotes.fingerTap
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.shake
import com.ixranex.nothingnotes.util.decodeDrawing
import com.ixranex.nothingnotes.util.htmlToPlain
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the editor, from the app's start to the note in the database. */
@RunWith(RobolectricTestRunner::class)
class EditorJobsTest : EditorKit() {

    @Test
    fun openEditSaveMovePinDelete() {
        // saveFolder gives the new folder's id, which is compared with the note's folderId below.
        val work = runBlocking { app.repository.saveFolder(Folder(name = "Work")) }
        // The block edits the note before it is stored, setting two sync fields that the editor
        // has no control for.
        val id = note("Draft", "<p>hello</p>") { copy(sourcePath = "notes/draft.md", sourceSyncedAt = 42L) }
        open(id).use { screen ->
            title().performTextReplacement("Plan")
            tap("Pin", exact = true)
            menu("Move to folder")
            tap("Work", exact = true)
            back(screen)
        }
        saved(id).let {
            assertEquals("Plan", it.title)
            assertTrue(it.pinned)
            assertEquals(work, it.folderId)
            // Fields the editor does not show are kept.
            assertEquals("notes/draft.md", it.sourcePath)
            assertEquals(42L, it.sourceSyncedAt)
        }
        open(id).use {
            menu("Delete")
            tap("Delete", exact = true)
        }
        // Delete only marks the note: it stays in the database with deletedAt set above zero.
        assertTrue(saved(id).deletedAt > 0L)

        // A new note gets its id on the first save and keeps what is typed after it.
        val before = allNotes().size
        // The deep link opens an empty editor for a new note.
        launch("nothingnotes://new").use { screen ->
            body().performTextInput("First words")
            // The 1.5 s between the two inputs lets the first save happen. The second input must
            // then update that note rather than make another, and the count below checks that one
            // note was added.
            rule.settle(1_500)
            body().performTextInput(" and more")
            back(screen)
        }
        val added = allNotes().filter { it.content.contains("First words") }
        assertEquals(before + 1, allNotes().size)
        assertTrue(added.single().content.contains("and more"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun formattingToolbarBoldsAndOpensTextTools() {
        val id = note("Format", "<p>plain words</p>")
        open(id).use { screen ->
            // A heading turned on and off again leaves the words as they were, not bold.
            body().performTextInputSelection(TextRange(6, 11))
            tap("Open toolbar", wait = 1_500)
            tap("Heading", exact = true)
            tap("Heading", exact = true, wait = 1_500)
            // Reads the stored HTML, so the check covers what was saved and not only what is on
            // screen.
            saved(id).content.let { assertFalse(it, "<b>" in it || "<strong>" in it || "font-weight" in it) }
            // Characters 0 to 5 select "plain" for Bold.
            body().performTextInputSelection(TextRange(0, 5))
            tap("Bold", exact = true)
            rule.settle(1_500)
            assertTrue(saved(id).content.let { "<b>" in it || "<strong>" in it || "font-weight" in it })
            // The toolbar stays open.
            tap("Text tools", exact = true)
            see("TEXT TOOLS")
        }
    }

    @Test
    fun checklistTicksTheRowTapped() {
        // A box in mid-line is text, so the second row is "eggs".
        val id = note("Jobs", "<p>[ ] ask about the [ ] box</p><p>[ ] eggs</p>")
        open(id).use {
            // Two items, none ticked.
            see("0 / 2 DONE")
            // The box beside "eggs".
            rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("eggs")), useUnmergedTree = true).onFirst().performClick()
            rule.settle(1_500)
            see("1 / 2 DONE")
            // Text typed into the last field and confirmed with the IME action becomes a third
            // item, milk.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("milk")
            rule.onAllNodes(hasSetTextAction()).onLast().performImeAction()
            rule.settle(1_500)
            saved(id).content.let {
                assertTrue(it, "[x] eggs" in it)
                assertTrue(it, "[ ] ask about the [ ] box" in it)
                assertTrue(it, "milk" in it)
            }
            // An item's text edited, then ⏎: the edit is kept and an empty item follows it.
            rule.onNode(hasSetTextAction() and hasText("eggs")).performTextReplacement("eggs large")
            rule.onNode(hasSetTextAction() and hasText("eggs large")).performImeAction()
            rule.settle(1_500)
            saved(id).content.let {
                assertTrue(it, "[x] eggs large" in it)
                // Four open boxes: two in the first row (one of them text), milk's and the new
                // empty item's. "eggs large" holds the only [x].
                assertEquals(it, 4, Regex("\\[ ]").findAll(htmlToPlain(it)).count())
            }
            // The view turns back into text.
            tap("Text view")
            seeNo("DONE")
        }
    }

    @Test
    fun drawingIsSavedAndReadBack() {
        val id = note("Sketch", "<p>a map</p>")
        open(id).use { screen ->
            tap("Open toolbar", wait = 1_500)
            tap("Pens", exact = true, wait = 1_500)
            tap("Pen", exact = true)
            // One drag over the screen with the pen must be stored as exactly one stroke.
            rule.onRoot().drag()
            rule.settle()
            back(screen)
        }
        assertEquals(1, decodeDrawing(saved(id).drawingData).size)
        open(id).use {
            tap("Open toolbar", wait = 1_500)
            tap("Pens", exact = true, wait = 1_500)
            // Undo and clear are offered once there is something drawn.
            see("Clear all")
        }
    }

    @Test
    fun undoAndRedoSurviveReopening() {
        val id = note("Undo", "<p>one</p>")
        open(id).use { screen ->
            body().performTextReplacement("one two")
            // The 1.5 s pause lets the edit be recorded before Undo is tapped.
            rule.settle(1_500)
            tap("Undo", exact = true)
            assertEquals("one", body().text().trim())
            tap("Redo", exact = true)
            assertEquals("one two", body().text().trim())
            tap("Undo", exact = true)
            back(screen)
        }
        // The undo history file is checked after a short real-time wait, once the editor has been
        // left.
        Thread.sleep(500)
        assertTrue(File(app.filesDir, "undo/$id.json").isFile)
        open(id).use {
            // The undone step can still be redone in a freshly opened editor.
            tap("Redo", exact = true)
            assertEquals("one two", body().text().trim())
        }
    }

    @Test
    fun linksOpenTheLinkedNoteAndThePickerWritesOne() {
        note("Beta", "<p>b</p>")
        val alpha = note("Alpha", "<p>see [[Beta]]</p>")
        open(alpha).use {
            // Tapping the link's text opens Beta in place of Alpha.
            tap("[[Beta]]")
            assertEquals("Beta", title().text())
            // Beta is linked from Alpha.
            see("linked from")
            see("Alpha", exact = true)
        }
        open(alpha).use { screen ->
            menu("Insert link")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Gamma")
            rule.settle()
            // The picker offers a link even for a name that has no note yet.
            tap("Link \"Gamma\"")
            back(screen)
        }
        assertTrue(saved(alpha).content, "[[Gamma]]" in saved(alpha).content)
    }

    /** Opens a note holding two lists, moves them into orbs, then lets [check] go on. */
    private fun listsMovedOut(check: (id: Long) -> Unit) {
        // Two lists of two items each, separated by one plain line, so MOVE ALL gives two
        // sub-lists.
        val id = note("Trip", "<p>[ ] passport</p><p>[ ] tickets</p><p>Pack the night before</p><p>[ ] sunscreen</p><p>[ ] hat</p>")
        open(id).use {
            rule.settle(1_500)
            tap("MOVE ALL", wait = 1_500)
            check(id)
        }
    }

    @Test
    fun listsMoveIntoOrbsAndBack() {
        listsMovedOut { id ->
            assertEquals(2, runBlocking { app.repository.subLists(id) }.size)
            assertFalse(saved(id).content.contains("passport"))
            // UNDO puts both lists back into the note and leaves no sub-lists.
            tap("UNDO", exact = true, wait = 1_500)
            assertEquals(0, runBlocking { app.repository.subLists(id) }.size)
            assertTrue(saved(id).content.contains("passport"))
        }
    }

    @Test
    fun anOrbsListStaysOpenWhenItsCardIsTapped() {
        listsMovedOut {
            // The first tap scatters the orbs, the second opens the first orb's list.
            for (x in listOf(86f, 85f)) {
                // The taps use fixed pixel coordinates, so a change to the orbs' layout needs new
                // points.
                rule.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x, 106f)) }
                rule.settle()
            }
            // Tapping the open list's card title must leave it open, with passport and the count
            // still on screen.
            rule.onAllNodes(hasText("0 / 2 DONE"), useUnmergedTree = true).onFirst().performClick()
            rule.settle()
            see("passport")
            see("0 / 2 DONE")
        }
    }

    @Test
    fun focusAndTypewriterModesAndStats() {
        val id = note("Words", "<p>one two three</p>")
        open(id).use { screen ->
            see("3 words • 1 min")
            tap("Typewriter mode")
            tap("Focus mode")
            // Focus mode hides the top bar; back brings it back without leaving the note.
            seeNo("Back", exact = true)
            back(screen)
            see("Back", exact = true)
        }
    }

    @Test
    fun gesturesRunTheActionsChosenInSettings() {
        // The settings are written before the editor opens, so both gestures take these actions.
        runBlocking {
            app.settings.setGestureAction(Gesture.TWO_FINGER_TAP, GestureAction.FOCUS_MODE)
            app.settings.setGestureAction(Gesture.SHAKE, GestureAction.TEXT_TOOLS)
        }
        // Called before the editor opens, so the shake below has an accelerometer to come from.
        addAccelerometer()
        val id = note("Gestures", "<p>tap me</p>")
        open(id).use { screen ->
            body().fingerTap(2)
            rule.settle()
            seeNo("Back", exact = true)
            back(screen)
            // The shake is set above to open text tools.
            shake()
            rule.settle()
            see("TEXT TOOLS")
        }
    }

    @Test
    fun smartTypingCurlsQuotes() {
        val id = note("Quotes", "")
        open(id).use { screen ->
            for (piece in listOf("say ", "\"", "hi", "\"")) {
                body().performTextInput(piece)
                rule.settle(200)
            }
            assertTrue(body().text(), body().text().contains("“hi”"))
            back(screen)
        }
        // Saved and read back.
        open(id).use { assertTrue(body().text(), body().text().contains("“hi”")) }
    }

    @Test
    fun imageIsInsertedAndPreviewed() {
        // A real 40 by 30 PNG in cacheDir is returned as the picked document.
        val picture = File(app.cacheDir, "picture.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val id = note("Photo", "<p>look</p>")
        open(id).use { screen ->
            menu("Insert image")
            screen.onActivity { activity ->
                val asked = shadowOf(activity).nextStartedActivityForResult
                // The editor asks for a document with ACTION_OPEN_DOCUMENT, and the test answers
                // with the PNG's Uri.
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            rule.settle(1_500)
            see("Attached image")
            back(screen)
        }
        // The saved HTML holds an img tag that names the file.
        assertTrue(saved(id).content, saved(id).content.contains("<img") && saved(id).content.contains("picture.png"))
    }

    @Test
    fun shareSendsTheNoteAndMakeAPlanOpensPlanSetup() {
        val id = note("Exam", "<p>Maths on Monday</p>")
        open(id).use {
            menu("Share note")
            // Share starts a chooser wrapping an ACTION_SEND whose text holds the note body.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The untyped getParcelableExtra is deprecated from API 33 on, hence the suppression.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Maths on Monday"))
            // Make a plan opens the plan set-up screen, which takes its title from the note's
            // title.
            menu("Make a plan")
            rule.settle(2_000)
            // The plan set-up screen, reading this note.
            see("Plan Exam")
        }
    }
}

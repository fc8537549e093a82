package com.ixranex.nothingnotes.editor

import android.app.Application
import com.ixranex.nothingnotes.ui.editor.UndoHistory
import com.ixranex.nothingnotes.ui.editor.UndoStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The editor's undo: one step per edit, an undo never recorded back as an edit, kept on disk per note for 7 days. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class UndoTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private fun file(id: Long) = File(File(context.filesDir, "undo"), "$id.json")

    @Test
    fun anUndoIsNotRecordedAgainAsANewStep() {
        val history = UndoHistory()
        history.record("a")                     // typed "a" -> "ab"
        assertEquals("a", history.undo("ab"))
        // The editor now shows "a"; its change watcher reports the change from "ab".
        history.record("ab")
        assertFalse(history.canUndo)
        assertTrue(history.canRedo)
        assertEquals("ab", history.redo("a"))
        history.record("a")                     // the redo's echo
        assertTrue(history.canUndo)
        assertFalse(history.canRedo)
        assertEquals("a", history.undo("ab"))
    }

    @Test
    fun echoesOfSeveralUndosAreSkippedAndTheNextEditCounts() {
        val history = UndoHistory()
        history.record("a")
        history.record("ab")
        assertEquals("ab", history.undo("abc"))
        assertEquals("a", history.undo("ab"))
        history.record("abc")
        history.record("ab")
        assertTrue(history.canRedo)
        // A real edit after the undos is a step, and drops the redo steps.
        history.record("a")
        assertFalse(history.canRedo)
        assertEquals("a", history.undo("a!"))
    }

    @Test
    fun aBurstOfTypingIsOneStep() {
        val history = UndoHistory()
        history.begin("a")
        history.begin("ab")
        history.commit("abc")
        assertEquals("a", history.undo("abc"))
        assertFalse(history.canUndo)
        // An edit that ends where it began is no step.
        history.begin("x")
        history.commit("x")
        assertFalse(history.canUndo)
    }

    @Test
    fun historySavedForANoteIsRestoredOnOpen() = runBlocking {
        val history = UndoHistory()
        history.record("one")
        history.record("two")
        assertEquals("two", history.undo("three"))
        UndoStore.save(context, 7L, history)
        assertTrue(file(7L).isFile)

        val (undo, redo) = UndoStore.load(context, 7L)!!
        val reopened = UndoHistory().apply { restore(undo, redo) }
        assertEquals("three", reopened.redo("two"))
        assertEquals("two", reopened.undo("three"))
        assertEquals("one", reopened.undo("two"))

        // An empty history removes the file; a note not yet saved (id 0) keeps none.
        UndoStore.save(context, 7L, UndoHistory())
        assertFalse(file(7L).exists())
        UndoStore.save(context, 0L, history)
        assertFalse(file(0L).exists())
    }

    @Test
    fun historyIsKeptForSevenDays() = runBlocking {
        val day = 24 * 60 * 60 * 1000L
        val history = UndoHistory().apply { record("old") }
        UndoStore.save(context, 8L, history)
        file(8L).setLastModified(System.currentTimeMillis() - 6 * day)
        assertEquals(listOf("old"), UndoStore.load(context, 8L)!!.first)

        file(8L).setLastModified(System.currentTimeMillis() - 8 * day)
        assertNull(UndoStore.load(context, 8L))
        assertFalse(file(8L).exists())
    }
}

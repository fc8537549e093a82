/*
 * Saves one unpinned and one pinned note and draws widget 11. It checks that only the pinned note
 * is listed, with its content as a preview, and that tapping it starts the note's deep link.
 */
package com.ixranex.nothingnotes.widget

import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pinned notes widget lists the pinned notes, each opening its note. */
@RunWith(RobolectricTestRunner::class)
class PinnedNotesWidgetTest {
    @Test
    fun listsPinnedNotesAndOpensOne() {
        val app = ApplicationProvider.getApplicationContext<NotesApp>()
        // runBlocking returns its last value, the pinned note's id, which the deep link must
        // carry.
        val id = runBlocking {
            app.repository.saveNote(Note(title = "Not pinned", content = "<p>x</p>"))
            app.repository.saveNote(Note(title = "Groceries", content = "<p>milk</p>", pinned = true))
        }
        val host = WidgetHost(app)
        host.place(PinnedNotesWidgetReceiver::class.java, 11, 250, 200)
        val view = host.render(11, "Groceries")
        val texts = host.texts(view)
        assertTrue(texts.toString(), "milk" in texts && texts.none { "Not pinned" in it })

        host.tap(view, "Groceries")
        // single() also asserts that the tap started exactly one app activity; the host runs
        // Glance's trampolines itself and does not collect them.
        assertEquals("nothingnotes://note/$id", host.started.single().dataString)
    }
}

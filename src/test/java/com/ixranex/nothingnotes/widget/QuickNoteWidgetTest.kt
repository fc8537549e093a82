/*
 * Draws one quick note widget and taps its three targets, checking each time the last intent
 * started. The "+" and the recent note open deep links, the note's carrying its id. The mic starts
 * VoiceCaptureActivity by component.
 */
package com.ixranex.nothingnotes.widget

import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.capture.VoiceCaptureActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The quick note widget: "+" opens a new note, the mic starts a voice note, a recent note opens. */
@RunWith(RobolectricTestRunner::class)
class QuickNoteWidgetTest {
    @Test
    fun plusMicAndRecentNote() {
        val app = ApplicationProvider.getApplicationContext<NotesApp>()
        val id = runBlocking { app.repository.saveNote(Note(title = "Call mum", content = "<p>Sunday</p>")) }
        val host = WidgetHost(app)
        host.place(QuickNoteWidgetReceiver::class.java, 31, 300, 250)
        // The recent note's title is shown upper-cased.
        val view = host.render(31, "CALL MUM")

        host.tap(view, "+")
        assertEquals("nothingnotes://new", host.started.last().dataString)
        // "◉" is the label of the mic button.
        host.tap(view, "◉")
        assertEquals(VoiceCaptureActivity::class.java.name, host.started.last().component?.className)
        host.tap(view, "CALL MUM")
        assertEquals("nothingnotes://note/$id", host.started.last().dataString)
    }
}

/*
 * Builds VoiceCaptureActivity directly and checks that it asks for speech recognition in the
 * default locale. It then hands a dictated result back with say. The text splits at its first
 * clause: "Buy bread" becomes the title and "And some milk" stays in the content.
 */
package com.ixranex.nothingnotes.widget

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.say
import com.ixranex.nothingnotes.ui.capture.VoiceCaptureActivity
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The voice note that the quick note widget's mic starts. The speech recogniser is
 * another app; here the test hands its result back.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceNoteTest {
    @Test
    fun dictationBecomesANoteTitledByItsFirstClause() {
        val app = ApplicationProvider.getApplicationContext<NotesApp>()
        // setup() runs the activity through create, start and resume, by which time it has already
        // started its request for speech.
        val activity = Robolectric.buildActivity(VoiceCaptureActivity::class.java, Intent(app, VoiceCaptureActivity::class.java)).setup().get()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        assertEquals(Locale.getDefault().toLanguageTag(), asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        activity.say(asked, "Buy bread. And some milk")
        // The activity finishes once it has the result, but the note may not be saved yet, so the
        // save is polled for below.
        assertTrue(activity.isFinishing)
        // The host is used only for settleUntil, and for the test WorkManager its constructor sets
        // up.
        val host = WidgetHost(app)
        host.settleUntil("the voice note saved") { runBlocking { app.repository.allNotes.first().isNotEmpty() } }
        // single() also asserts that exactly one note was saved.
        val note = runBlocking { app.repository.allNotes.first().single() }
        assertEquals("Buy bread", note.title)
        assertTrue(note.content, "And some milk" in note.content)
    }
}

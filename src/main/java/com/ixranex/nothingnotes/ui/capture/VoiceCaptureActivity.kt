/*
 * Runs the system speech recognizer as soon as the activity is created, then saves the first
 * recognition result as a note and closes. Control goes from onCreate through the registered
 * result callback to save. Cancelled, failed or blank recognition closes the activity without
 * saving. If no recognizer can be launched, a toast is shown instead.
 */
package com.ixranex.nothingnotes.ui.capture

import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.editor.textToHtml
import com.ixranex.nothingnotes.widget.refreshNoteWidgets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Headless capture surface: dictate -> save a note -> done. No screen of its own. */
class VoiceCaptureActivity : ComponentActivity() {

    /**
     * The launcher is registered as a field so it exists before the activity starts, as the result
     * API requires. EXTRA_RESULTS lists candidate transcripts, and only the first is used.
     */
    private val speech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = if (result.resultCode == RESULT_OK) {
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
        } else ""
        if (spoken.isBlank()) finish() else save(spoken)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your note…")
        }
        // launch throws when no app handles the recognition intent, so the failure path tells the
        // user and closes.
        runCatching { speech.launch(intent) }
            .onFailure {
                Toast.makeText(this, "Voice input is not available on this phone", Toast.LENGTH_SHORT).show()
                finish()
            }
    }

    private fun save(spoken: String) {
        val repo = NotesApp.get().repository
        // Use the first sentence-ish of the dictation as the title, keep the full
        // text as the body.
        val firstClause = spoken.split(Regex("[.!?\n]")).firstOrNull()?.trim().orEmpty().take(60)
        // For example, "Buy milk. And eggs" gives the title "Buy milk". The save runs in a scope
        // not tied to the activity, so it keeps going after finish(). The toast below appears
        // before the write completes.
        CoroutineScope(Dispatchers.IO).launch {
            repo.saveNote(Note(title = firstClause, content = textToHtml(spoken)))
            refreshNoteWidgets(applicationContext)
        }
        Toast.makeText(this, "Note saved", Toast.LENGTH_SHORT).show()
        finish()
    }
}

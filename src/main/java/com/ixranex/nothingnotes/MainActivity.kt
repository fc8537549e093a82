package com.ixranex.nothingnotes

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.ixranex.nothingnotes.ui.editor.textToHtml
import com.ixranex.nothingnotes.widget.refreshNoteWidgets
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    /** Note to open on launch; set by deep links, shared content and the today shortcut. */
    var initialNoteId: Long? by mutableStateOf(null)

    /** Set by a deep link to open the planner on launch. */
    var openPlanner: Boolean by mutableStateOf(false)

    /** Set by the new-note link or shortcut to open a fresh note on launch. */
    var quickNote: Boolean by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Grow and fade the splash out before removing it.
        installSplashScreen().setOnExitAnimationListener { provider ->
            provider.view.animate()
                .scaleX(1.08f)
                .scaleY(1.08f)
                .alpha(0f)
                .setDuration(180)
                .withEndAction { provider.remove() }
                .start()
        }
        // installSplashScreen must run before super.onCreate, or the splash theme is not applied.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity (after rotation, say) has handled its launch intent already.
        if (savedInstanceState == null) handleIntent(intent)
        val settings = NotesApp.get().settings

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Let the content draw into the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // ALWAYS only exists from R; before that, SHORT_EDGES is used.
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            // The attributes must be assigned back to the window for the cutout mode to apply.
            window.attributes = attrs
        }

        setContent {
            MainContent(settings, this@MainActivity)
        }
    }

    /**
     * The activity is already running here, so the same flags are set again for the new intent.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: android.content.Intent?) {
        intent ?: return
        // Text shared or selected in another app is saved as a new note.
        val sharedText = when (intent.action) {
            android.content.Intent.ACTION_PROCESS_TEXT ->
                intent.getCharSequenceExtra(android.content.Intent.EXTRA_PROCESS_TEXT)?.toString()
            android.content.Intent.ACTION_SEND -> intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
            else -> null
        }
        // Text wins over an image: an ACTION_SEND carrying both is saved as a text note and the
        // stream is never read.
        if (!sharedText.isNullOrBlank()) {
            val subject = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT).orEmpty()
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                // A non-blank subject from the sender is the title; otherwise one is suggested
                // from the text.
                val title = subject.ifBlank { com.ixranex.nothingnotes.ai.TextTools.suggestTitle(sharedText) }
                val id = NotesApp.get().repository.saveNote(
                    com.ixranex.nothingnotes.data.Note(title = title, content = textToHtml(sharedText)),
                )
                refreshNoteWidgets(applicationContext)
                // Runs on Main because this state is read by Compose, and only after the save, so
                // the id already exists.
                withContext(kotlinx.coroutines.Dispatchers.Main) { initialNoteId = id }
            }
            return
        }

        // An image shared from another app is read with PhotoText and saved as a note.
        val sharedImage = if (intent.action == android.content.Intent.ACTION_SEND) {
            androidx.core.content.IntentCompat.getParcelableExtra(
                intent,
                android.content.Intent.EXTRA_STREAM,
                android.net.Uri::class.java
            )
        } else null
        if (sharedImage != null) {
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                val text = com.ixranex.nothingnotes.ai.PhotoText.read(
                    applicationContext, sharedImage,
                ).getOrNull().orEmpty()
                // A failed or empty read still saves a note, titled "Picture" with an empty body.
                val title = if (text.isBlank()) "Picture" else
                    com.ixranex.nothingnotes.ai.TextTools.suggestTitle(text)
                val id = NotesApp.get().repository.saveNote(
                    com.ixranex.nothingnotes.data.Note(title = title, content = textToHtml(text)),
                )
                refreshNoteWidgets(applicationContext)
                withContext(kotlinx.coroutines.Dispatchers.Main) { initialNoteId = id }
            }
            return
        }

        // Launcher shortcuts come in through the alias components.
        when (intent.component?.className) {
            "com.ixranex.nothingnotes.NewNoteAlias" -> { quickNote = true; return }
            "com.ixranex.nothingnotes.TodayNoteAlias" -> {
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    // Returns the id of today's note, which is then opened.
                    val id = NotesApp.get().repository.dailyNote()
                    withContext(kotlinx.coroutines.Dispatchers.Main) { initialNoteId = id }
                }
                return
            }
        }
        // An intent with no data, such as a plain launch, sets nothing.
        val data = intent.data ?: return
        // A note link whose last segment is not a number, or is zero or negative, is ignored.
        // Unknown hosts change nothing.
        when (data.host) {
            // note/<id> — open a specific note.
            "note" -> data.lastPathSegment?.toLongOrNull()
                ?.takeIf { it > 0 }
                ?.let { initialNoteId = it }
            // new — start a fresh note.
            "new" -> quickNote = true
            // planner — open the planner.
            "planner" -> openPlanner = true
        }
    }
}

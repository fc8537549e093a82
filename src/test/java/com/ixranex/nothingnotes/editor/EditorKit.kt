package com.ixranex.nothingnotes.editor

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.launchApp
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.stubs.calendar.CalendarStubProvider
import com.ixranex.nothingnotes.ai.LocalLlm
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the editor tests share: the app as it starts (MainActivity, opened on a note by its link
 * `nothingnotes://note/<id>` as a reminder or a widget opens it), the database behind it, and a
 * person's taps and typing on the screen.
 */
abstract class EditorKit {
    @get:Rule val rule = createEmptyComposeRule()

    val app: NotesApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun phone() {
        // The phone's calendar app, which the planner writes to.
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The model's state lives in an object that outlasts one test: each starts with none.
        LocalLlm.delete(app)
        // Lifecycle keeps the first application's view model factory for the whole JVM; each test
        // brings a new application, whose view models must see its own database.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Puts a model file in place, as a finished download leaves it, and makes it Ready. */
    fun installModel() {
        RandomAccessFile(LocalLlm.modelFile(app), "rw").use { it.setLength(MODEL_BYTES) }
        LocalLlm.refreshState(app)
    }

    /** Opens the AI tools sheet from the formatting toolbar's Text tools. */
    fun aiTools() {
        tap("Open toolbar", wait = 1_500)
        tap("Text tools", exact = true)
    }

    companion object {
        /** Just over the size LocalLlm counts as an installed model. */
        const val MODEL_BYTES = 50_000_001L

        /**
         * The model host: stubs/fileserver.py serving a folder that holds a model file where the
         * app asks for the Compact one. Set before LocalLlm.Model is first used, which reads it.
         */
        val modelHost: String by lazy {
            val folder = Files.createTempDirectory("models").toFile()
            File(folder, "litert-community/Qwen2.5-0.5B-Instruct/resolve/main/Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task")
                .apply { parentFile!!.mkdirs() }
                .let { RandomAccessFile(it, "rw").use { f -> f.setLength(MODEL_BYTES) } }
            val server = ProcessBuilder("python3", "stubs/fileserver.py", folder.path, "0").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            val first = server.inputStream.bufferedReader().readLine()
            val host = first.substringAfter(" on ").trim()
            System.setProperty("nothingnotes.modelHost", host)
            host
        }

        init {
            modelHost
        }
    }

    /** Saves a note straight to the database and gives its id. */
    fun note(title: String, content: String = "", change: Note.() -> Note = { this }): Long =
        runBlocking { app.repository.saveNote(Note(title = title, content = content).change()) }

    /** The note as the database holds it now. */
    fun saved(id: Long): Note = runBlocking { app.repository.getNote(id)!! }

    /** Every note in the database. */
    fun allNotes(): List<Note> = runBlocking { app.database.noteDao().allOnce() }

    /** Starts the app on [link], as a tap on a notification or a shortcut does. */
    fun launch(link: String): ActivityScenario<MainActivity> = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    fun launch(intent: Intent): ActivityScenario<MainActivity> = rule.launchApp(intent)

    /** Starts the app on the editor of note [id]. */
    fun open(id: Long): ActivityScenario<MainActivity> = launch("nothingnotes://note/$id")

    /** Waits up to [millis] for [done], letting the main thread and other threads run. */
    fun waitFor(millis: Long = 10_000, done: () -> Boolean) {
        // Counted in real sleeps: the clock the app reads stands still unless a test moves it.
        var left = millis / 100
        while (!done() && left-- > 0) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Exact matches keep their case; others ignore it (tool rows show their labels in capitals). */
    private fun shown(what: String, exact: Boolean): SemanticsMatcher =
        hasText(what, substring = !exact, ignoreCase = !exact) or hasContentDescription(what, substring = !exact, ignoreCase = !exact)

    /** The first thing on screen showing [what] as text or description. */
    fun node(what: String, exact: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodes(shown(what, exact)).onFirst()

    fun shows(what: String, exact: Boolean = false): Boolean =
        rule.onAllNodes(shown(what, exact)).fetchSemanticsNodes().isNotEmpty()

    fun tap(what: String, exact: Boolean = false, wait: Long = 1_000) {
        if (!shows(what, exact)) throw AssertionError("Nothing shows \"$what\" to tap on:\n${screen()}")
        // Brought into view first when it sits in something that scrolls.
        runCatching { node(what, exact).performScrollTo() }
        node(what, exact).performClick()
        rule.settle(wait)
    }

    /** The screen as text: the semantics tree of every window. */
    fun screen(): String = rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices
        .joinToString("\n") { rule.onAllNodes(isRoot())[it].printToString() }

    /** Fails, showing the screen, unless [what] shows. */
    fun see(what: String, exact: Boolean = false) {
        if (!shows(what, exact)) throw AssertionError("\"$what\" does not show:\n${screen()}")
    }

    /** Fails, showing the screen, if [what] shows. */
    fun seeNo(what: String, exact: Boolean = false) {
        if (shows(what, exact)) throw AssertionError("\"$what\" shows:\n${screen()}")
    }

    /** Picks [item] from the editor's ⋮ menu. */
    fun menu(item: String) {
        tap("More")
        // Some items save the note first.
        tap(item, exact = true, wait = 2_000)
    }

    /** The title field, then the note's body. */
    fun title(): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[0]
    fun body(): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[1]

    fun SemanticsNodeInteraction.text(): String =
        fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    /** The system back gesture. */
    fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.settle()
    }
}

/*
 * Starts MainActivity with the intents that sharing, text selection, app links and launcher
 * shortcuts send, then checks which screen opens and which notes the database holds. launch fills
 * in MainActivity only when an intent names no component, so alias shortcuts keep their own names.
 * Each launch closes its activity before the next, so several launches in one test each start
 * fresh on the same data.
 */
package com.ixranex.nothingnotes.home

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.data.Note
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Into notes: text, links and shortcuts that start MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class IntoNotesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()
    private val repo get() = app.repository

    /** Starts MainActivity (or the alias [intent] names) with [intent], lets [check] look, then closes it. */
    private fun launch(intent: Intent, check: (ActivityScenario<MainActivity>) -> Unit) {
        // Only when unset: the shortcut intents target alias components and must stay so.
        if (intent.component == null) intent.setClass(app, MainActivity::class.java)
        // use closes the scenario once check returns, so the next launch is a new activity.
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.settle(2_500)
            check(it)
        }
    }

    /**
     * A VIEW intent with no target; launch then points it at MainActivity.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * Titles from the first emission of the note list, as saved at that moment.
     */
    private suspend fun titles() = repo.allNotes.first().map { it.title }

    /** Job 11: shared text (its subject is the title) and selected text become notes, then open. */
    @Test
    fun textIntoANote() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Trip")
            .putExtra(Intent.EXTRA_TEXT, "Pack the bags")
        launch(share) { scenario ->
            rule.waitForEditor("Trip")
            // Turning the phone recreates the activity; the text is not saved a second time.
            scenario.recreate()
            rule.settle(2_500)
            // single fails if the recreated activity saved the shared text a second time.
            val note = runBlocking { repo.allNotes.first().single() }
            assertEquals("Trip", note.title)
            assertEquals(true, note.content.contains("Pack the bags"))
        }
        // Selected text carries no subject, so the note's title must be the text itself.
        val selected = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "Call the bank tomorrow")
        launch(selected) {
            rule.waitForEditor("Call the bank tomorrow")
            rule.waitForData { "Call the bank tomorrow" in titles() }
        }
    }

    /** Job 12: note, new and planner links, the two launcher shortcuts; bad links change nothing. */
    @Test
    fun linksAndShortcuts() {
        val id = runBlocking { repo.saveNote(Note(title = "Linked", content = "<p>reached by a link</p>")) }
        launch(link("nothingnotes://note/$id")) { rule.waitForEditor("Linked") }
        launch(link("nothingnotes://new")) { rule.waitForEditor("") }
        launch(link("nothingnotes://planner")) { rule.waitForText("PLANNER") }
        launch(Intent().setComponent(ComponentName(app, "com.ixranex.nothingnotes.NewNoteAlias"))) {
            rule.waitForEditor("")
        }
        // The day's title, e.g. "Wednesday, 16 December 2026".
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy"))
        launch(Intent().setComponent(ComponentName(app, "com.ixranex.nothingnotes.TodayNoteAlias"))) {
            rule.waitForEditor(today)
        }
        // A non-number id, id 0 and an unknown host must each fall back to the home list, where
        // the seeded note shows.
        for (bad in listOf("nothingnotes://note/abc", "nothingnotes://note/0", "nothingnotes://elsewhere")) {
            launch(link(bad)) {
                rule.waitForText("reached by a link")
                // The clock moves on 2 s before home is confirmed, giving any delayed navigation
                // time to show.
                rule.mainClock.advanceTimeBy(2_000)
                rule.waitForHome()
            }
        }
        // Only Linked and today's note remain: new-note links and the new-note shortcut left
        // nothing saved, and bad links made nothing. As a set, a repeated title would still pass.
        assertEquals(setOf("Linked", today), runBlocking { titles() }.toSet())
    }
}

/*
 * Checks under Robolectric that a cold start lands on the home screen. A note is stored through
 * the repository before launch, then the test waits until its body text appears on a card.
 */
package com.ixranex.nothingnotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixranex.nothingnotes.data.Note
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsOnHomeShowingASavedNote() {
        // runBlocking makes the save finish before the activity starts, so the first home list
        // already holds the note.
        runBlocking { app.repository.saveNote(Note(title = "Groceries", content = "<p>Buy milk and eggs</p>")) }
        // A card shows the note's text.
        rule.launchApp().use { rule.waitForText("Buy milk and eggs") }
    }
}

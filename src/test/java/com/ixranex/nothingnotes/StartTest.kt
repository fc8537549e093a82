package com.ixranex.nothingnotes

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
        val app = ApplicationProvider.getApplicationContext<NotesApp>()
        runBlocking { app.repository.saveNote(Note(title = "Groceries", content = "<p>milk</p>")) }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Groceries").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}

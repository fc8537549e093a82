package com.ixranex.nothingnotes.home

import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.app
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared steps of the home-area tests: waiting for what a screen shows, and for the database. */
internal const val WAIT = 10_000L

/**
 * Like ComposeTestRule.waitUntil, first letting the main looper run and its clock move on 50 ms each
 * time: database results land there, and the view models' delays (widget refresh) run on it.
 */
internal fun ComposeTestRule.waitOn(condition: () -> Boolean) =
    try {
        waitUntil(WAIT) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        // What was on screen instead.
        println(onAllNodes(isRoot()).printToString(maxDepth = 60))
        throw e
    }

internal fun ComposeTestRule.waitForText(text: String) =
    waitOn { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForNoText(text: String) =
    waitOn { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

internal fun ComposeTestRule.waitForDescription(description: String) =
    waitOn { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [check], run against the database, holds. */
internal fun ComposeTestRule.waitForData(check: suspend () -> Boolean) =
    waitOn { runBlocking { check() } }

internal fun ComposeTestRule.tapText(text: String) {
    waitForText(text)
    onAllNodesWithText(text).onFirst().performClick()
}

internal fun ComposeTestRule.tapDescription(description: String) {
    waitForDescription(description)
    onNodeWithContentDescription(description).performClick()
}

/** The home screen is up once its header shows and the editor's bar does not. */
internal fun ComposeTestRule.waitForHome() {
    waitForText("NOTHING NOTES")
    waitOn { onAllNodesWithContentDescription("Undo").fetchSemanticsNodes().isEmpty() }
}

/** The editor is open on a note titled [title] (a new note shows the empty "Title" field). */
internal fun ComposeTestRule.waitForEditor(title: String) {
    waitForDescription("Undo")
    if (title.isEmpty()) waitForText("Title")
    else waitOn { onAllNodes(hasSetTextAction() and hasText(title)).fetchSemanticsNodes().isNotEmpty() }
}

/** Presses the system back button in [scenario]'s activity. */
internal fun ComposeTestRule.back(scenario: ActivityScenario<MainActivity>) {
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

internal fun ComposeTestRule.openDrawerItem(label: String) {
    tapDescription("Menu")
    tapText(label)
}

internal fun SemanticsNodeInteraction.bounds(): Rect = fetchSemanticsNode().boundsInRoot

/** The reorder grip inside the card that shows [text]. */
internal fun ComposeTestRule.handleOf(text: String): SemanticsNodeInteraction {
    val card = onNodeWithText(text).bounds()
    val handles = onAllNodes(hasContentDescription("Reorder"), useUnmergedTree = true)
    val index = handles.fetchSemanticsNodes().indexOfFirst { card.contains(it.boundsInRoot.center) }
    return handles[index]
}

/**
 * Readies what outlives one Robolectric test for the app made for this one: WorkManager (NotesApp's
 * start-up work schedules reminders through it, and Robolectric runs no androidx.startup
 * initializers), and the view-model factory, a process-wide singleton that would otherwise build
 * every later test's view models with the first test's application.
 */
internal fun freshApp() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

package com.ixranex.nothingnotes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.stubs.documents.FolderStubProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The app under test, as Robolectric created it for this test. */
val app: NotesApp get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity with [intent] (a plain launch when null) and lets the splash pass. */
fun ComposeTestRule.launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch<MainActivity>(
        (intent ?: Intent(Intent.ACTION_MAIN)).setClass(app, MainActivity::class.java),
    )
    settle(2_500)
    return scenario
}

/** Lets [millis] of the app's time pass and lets work on other threads (the database) land. */
fun ComposeTestRule.settle(millis: Long = 1_000) {
    // In steps, so work that hops between the main thread and the database's threads gets its
    // turns. The main looper keeps its own clock, which coroutines on the main thread wait on.
    repeat((millis / 100).toInt().coerceAtLeast(1)) {
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    waitForIdle()
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
    waitForIdle()
}

/** Waits until something on screen shows [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

/**
 * Plays the system's picker for what the activity asked for: the folder stubs' FolderStubProvider
 * serves, for a folder request, else that folder's file [name].
 */
fun ActivityScenario<out Activity>.pick(name: String) = onActivity { activity ->
    val asked = shadowOf(activity).nextStartedActivityForResult?.intent ?: error("the app asked for no document")
    val uri = if (asked.action == Intent.ACTION_OPEN_DOCUMENT_TREE) FolderStubProvider.treeUri()
    else FolderStubProvider.documentUri(name)
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
}

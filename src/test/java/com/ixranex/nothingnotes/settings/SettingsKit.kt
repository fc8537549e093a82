package com.ixranex.nothingnotes.settings

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.launchApp
import com.ixranex.nothingnotes.settle
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared steps of the settings-area tests: the app from its start, the settings screen, taps and waits. */
internal const val WAIT = 10_000L

internal fun ComposeTestRule.waitOn(condition: () -> Boolean) =
    waitUntil(WAIT) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    try {
        waitOn { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // What the screen showed instead, to read the failure by.
        throw AssertionError("no \"$text\" on screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

/** Waits until [check], run against the app's data, holds. */
internal fun ComposeTestRule.waitForData(check: suspend () -> Boolean) = waitOn { runBlocking { check() } }

/** Taps the first node showing [text], scrolled into view where it sits in a scrolling screen. */
internal fun ComposeTestRule.tapText(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    val node = onAllNodesWithText(text, substring = substring).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    settle(300)
}

/** Types [pin] on the PIN dialog's keypad (the dialog is the last window, so its keys are the last matches). */
internal fun ComposeTestRule.typePin(pin: String) {
    for (digit in pin) {
        onAllNodesWithText(digit.toString()).onLast().performClick()
        settle(100)
    }
    settle(300)
}

/** Starts the app and opens Settings from the drawer, as a person would. */
internal fun ComposeTestRule.openSettings(): ActivityScenario<MainActivity> {
    val scenario = launchApp()
    waitOn { onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription("Menu").onFirst().performClick()
    settle(500)
    tapText("SETTINGS")
    waitForText("SETTINGS")
    waitForText("APPEARANCE")
    return scenario
}

internal fun SemanticsNodeInteraction.tap(rule: ComposeTestRule) {
    runCatching { performScrollTo() }
    performClick()
    rule.settle(300)
}

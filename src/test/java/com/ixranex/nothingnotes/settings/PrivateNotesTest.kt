/*
 * Drives the whole app under Robolectric to the private vault and checks how it unlocks. Each test
 * first sets whether a fingerprint is enrolled, then seeds a PIN, a locked folder holding one note
 * and a note outside any folder, and then opens the vault from the drawer. Waits and taps go
 * through the package's helpers, which idle the main looper while polling.
 */
package com.ixranex.nothingnotes.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.enrolFingerprint
import com.ixranex.nothingnotes.launchApp
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.touchSensor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/** Private notes: the private vault unlocks by PIN or fingerprint and shows the locked folders' notes. */
@RunWith(RobolectricTestRunner::class)
class PrivateNotesTest {
    /**
     * The empty rule starts no activity: launchApp starts the app, and the rule only finds nodes
     * and drives the clock.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * runBlocking stores everything before the app starts. The secret note's folderId is the id
     * that saveFolder returns, so only that note belongs to the locked folder.
     */
    private fun seed() = runBlocking {
        app.settings.setPin("2468")
        val diary = app.repository.saveFolder(Folder(name = "Diary", locked = true))
        app.repository.saveNote(Note(title = "Secret plan", content = "<p>hidden words</p>", folderId = diary))
        app.repository.saveNote(Note(title = "Shopping", content = "<p>public words</p>"))
    }

    /**
     * The Menu button is awaited because the first frame may not be composed yet. settle(500)
     * gives the drawer time to open before its entry is tapped.
     */
    private fun openVault() {
        rule.launchApp()
        rule.waitOn { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        rule.settle(500)
        rule.tapText("PRIVATE FOLDER")
        rule.waitForText("PRIVATE VAULT")
    }

    @Test
    fun pinUnlocksAndANoteOpens() {
        enrolFingerprint(false)
        seed()
        openVault()
        rule.waitForText("ENTER PIN")
        // A wrong PIN comes first, so the dialog must refuse it and still take a second attempt.
        rule.typePin("1111")
        rule.waitForText("Wrong PIN")
        rule.typePin("2468")
        rule.waitForText("hidden words", substring = true)
        // The note outside the folder must not show, so the vault lists only the locked folder's
        // notes.
        assertTrue(rule.onAllNodesWithText("public words", substring = true).fetchSemanticsNodes().isEmpty())
        rule.tapText("hidden words", substring = true)
        // The Undo button is the sign that the note has opened in the editor.
        rule.waitOn { rule.onAllNodesWithContentDescription("Undo").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForText("Secret plan")
    }

    @Test
    fun aStoredPinIsAskedForFromTheFirstFrame() {
        enrolFingerprint(false)
        seed()
        rule.launchApp()
        rule.waitOn { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Menu").onFirst().performClick()
        rule.settle(500)
        // Frame by frame from the tap: while the stored PIN is being read, no dialog offers to set
        // a new one over it.
        rule.mainClock.autoAdvance = false
        // The click is made directly and not with tapText, whose 300 ms settle would skip the very
        // frames checked below.
        rule.onAllNodesWithText("PRIVATE FOLDER").onFirst().performClick()
        repeat(30) {
            rule.mainClock.advanceTimeByFrame()
            assertTrue(rule.onAllNodesWithText("SET PIN").fetchSemanticsNodes().isEmpty())
        }
        // The clock must run again before waitForText can see the PIN dialog arrive.
        rule.mainClock.autoAdvance = true
        rule.waitForText("ENTER PIN")
    }

    @Test
    fun fingerprintUnlocks() {
        enrolFingerprint(true)
        seed()
        openVault()
        // touchSensor runs only once the biometric prompt is showing, which happens some time
        // after the vault opens.
        rule.waitOn { ShadowBiometricPrompt.getCurrentPrompt() != null }
        touchSensor()
        rule.settle(300)
        rule.waitForText("hidden words", substring = true)
    }
}

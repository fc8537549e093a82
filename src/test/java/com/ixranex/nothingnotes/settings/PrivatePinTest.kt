/*
 * Takes the settings screen's PIN entries through one flow in which each step needs the PIN the
 * step before left behind: set 1234, change it to 5678, then remove it. After each step in the UI,
 * it polls the stored settings with waitForData before asserting on them.
 */
package com.ixranex.nothingnotes.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixranex.nothingnotes.app
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The private PIN: set, change (the old PIN verified first) and remove it; a wrong PIN is refused. */
@RunWith(RobolectricTestRunner::class)
class PrivatePinTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun setChangeAndRemove() {
        // use closes the ActivityScenario when the flow ends, even on failure.
        rule.openSettings().use {
            rule.tapText("Set up private folder PIN")
            rule.waitForText("SET PIN")
            rule.typePin("1234")
            rule.waitForText("CONFIRM PIN")
            rule.typePin("1234")
            rule.waitForData { app.settings.isPinSet.first() }
            assertTrue(runBlocking { app.settings.verifyPin("1234") })

            rule.tapText("Change private folder PIN")
            rule.waitForText("CURRENT PIN")
            // A wrong current PIN first, so the dialog must stay on CURRENT PIN until the right
            // one.
            rule.typePin("9999")
            rule.waitForText("Wrong current PIN")
            rule.typePin("1234")
            rule.waitForText("NEW PIN")
            rule.typePin("5678")
            // Typed twice, as the new PIN and its confirmation.
            rule.typePin("5678")
            rule.waitForData { app.settings.verifyPin("5678") }
            assertFalse(runBlocking { app.settings.verifyPin("1234") })

            rule.tapText("Remove PIN")
            rule.waitForText("ENTER PIN")
            rule.typePin("0000")
            rule.waitForText("Wrong PIN")
            // The refused PIN must have left the stored PIN in place.
            assertTrue(runBlocking { app.settings.isPinSet.first() })
            rule.typePin("5678")
            rule.waitForData { !app.settings.isPinSet.first() }
            rule.waitForText("Set up private folder PIN")
        }
    }
}

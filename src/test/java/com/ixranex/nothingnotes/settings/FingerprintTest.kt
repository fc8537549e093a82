/*
 * Each test arranges whether a fingerprint is enrolled, opens settings and taps the unlock switch
 * twice, checking the stored flag and the shadow biometric prompt after each tap. Turning unlock
 * off takes effect at once. Turning it on waits for an answered prompt when biometrics exist, and
 * shows a toast and stays off when they do not.
 */
package com.ixranex.nothingnotes.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.enrolFingerprint
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.touchSensor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/**
 * Fingerprint unlock: turning it on asks the biometric prompt first; without biometrics
 * the screen says so. The prompt is the device's: Robolectric's shadow stands in and the test
 * answers it.
 */
@RunWith(RobolectricTestRunner::class)
class FingerprintTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun turningItOnAsksThePromptFirst() {
        enrolFingerprint(true)
        rule.openSettings().use {
            // The setting starts on, so the first tap below turns it off.
            rule.waitForData { app.settings.biometricUnlock.first() }
            rule.tapText("Fingerprint unlock")   // off: no prompt needed
            rule.waitForData { !app.settings.biometricUnlock.first() }
            assertNull(ShadowBiometricPrompt.getCurrentPrompt())

            rule.tapText("Fingerprint unlock")   // on: the prompt comes first
            rule.waitOn { ShadowBiometricPrompt.getCurrentPrompt() != null }
            // While the prompt is waiting, the flag stays off; only a success turns it on.
            assertFalse(runBlocking { app.settings.biometricUnlock.first() })
            touchSensor()
            // settle lets the prompt's callback run before the stored flag is polled.
            rule.settle(300)
            rule.waitForData { app.settings.biometricUnlock.first() }
        }
    }

    @Test
    fun withoutBiometricsItSaysSo() {
        enrolFingerprint(false)
        rule.openSettings().use {
            rule.waitForText("Not available: set up a fingerprint in device Settings first.")
            rule.tapText("Fingerprint unlock")   // default on → off
            rule.waitForData { !app.settings.biometricUnlock.first() }
            rule.tapText("Fingerprint unlock")
            // With no biometrics, turning it on shows a toast and leaves the flag off.
            rule.waitOn { ShadowToast.getTextOfLatestToast() != null }
            assertNotNull(ShadowToast.getTextOfLatestToast())
            assertFalse(runBlocking { app.settings.biometricUnlock.first() })
        }
    }
}

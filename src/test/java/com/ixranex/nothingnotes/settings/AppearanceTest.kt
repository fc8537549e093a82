/*
 * Taps the settings controls and then polls until the values read back through app.settings match.
 * For the theme it also checks the window's status-bar appearance, since the change must reach the
 * window and not only storage. The haptics check works because the earlier taps vibrated while
 * haptics were still on. The text size is set through the slider's semantics action rather than a
 * drag.
 */
package com.ixranex.nothingnotes.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.WindowCompat
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.ThemeMode
import kotlinx.coroutines.flow.first
import kotlin.math.abs
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Appearance: theme, text scale, reduce motion and haptics, stored in DataStore and applied at once. */
@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun themeTextScaleMotionAndHaptics() {
        rule.openSettings().use { scenario ->
            fun lightBars(): Boolean {
                var light = false
                // onActivity runs the block on the main thread, so the flag is copied out through
                // a local var.
                scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
                return light
            }
            rule.tapText("LIGHT")
            rule.waitForData { app.settings.themeMode.first() == ThemeMode.LIGHT }
            // The stored value comes first and the window follows, so the bar appearance is polled
            // separately.
            rule.waitOn { lightBars() }
            rule.tapText("DARK")
            rule.waitForData { app.settings.themeMode.first() == ThemeMode.DARK }
            rule.waitOn { !lightBars() }

            rule.tapText("Reduce motion")
            rule.waitForData { app.settings.reduceMotion.first() }
            // With haptics on, those taps vibrated, which a phone allows only with the permission declared.
            assertNotNull(shadowOf(app.getSystemService(Vibrator::class.java)).vibrationAttributesFromLastVibration)
            assertTrue(Manifest.permission.VIBRATE in app.packageManager
                .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
            rule.tapText("Haptic feedback")
            // Haptics start on, as the vibration above shows, so this tap turns them off.
            rule.waitForData { !app.settings.hapticsEnabled.first() }

            val slider = rule.onNode(SemanticsMatcher("the text size slider") {
                // The slider is found by its 0.85 to 1.6 range, not by any label.
                it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 0.85f..1.6f
            })
            slider.performScrollTo()
            // The value is compared within 0.01 because it is stored as a float.
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
            rule.waitForData { abs(app.settings.textScale.first() - 1.3f) < 0.01f }
        }
    }
}

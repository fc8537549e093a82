/*
 * Picks a gesture on the settings screen, then an action from its list, whose description must
 * show. It then checks the mapping three ways: as the raw DataStore string under the key, as read
 * back through app.settings, and as the summary line on screen.
 */
package com.ixranex.nothingnotes.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.Gesture
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.data.dataStore
import kotlinx.coroutines.flow.first
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Gesture shortcuts: a gesture mapped to an action is stored as gesture_<NAME>, the key the editor reads. */
@RunWith(RobolectricTestRunner::class)
class GestureShortcutsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun shakeMappedToSummarise() {
        rule.openSettings().use {
            rule.tapText(Gesture.SHAKE.label)
            rule.waitForText(GestureAction.SUMMARISE.detail)
            rule.tapText(GestureAction.SUMMARISE.label)
            // The raw key and the enum's name are checked directly, so a renamed key or value
            // would fail here even if the settings API still agreed.
            rule.waitForData { app.dataStore.data.first()[stringPreferencesKey("gesture_SHAKE")] == "SUMMARISE" }
            rule.waitForData { app.settings.gestureAction(Gesture.SHAKE).first() == GestureAction.SUMMARISE }
            // The row's summary joins the action's label and the gesture's detail with " · ".
            rule.waitForText(GestureAction.SUMMARISE.label + " · " + Gesture.SHAKE.detail)
        }
    }
}

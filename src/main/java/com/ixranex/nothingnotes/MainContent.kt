package com.ixranex.nothingnotes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import com.ixranex.nothingnotes.data.AppSettings
import com.ixranex.nothingnotes.data.ThemeMode
import com.ixranex.nothingnotes.ui.nav.NotesNavGraph
import com.ixranex.nothingnotes.ui.theme.LocalTextScale
import com.ixranex.nothingnotes.ui.theme.NothingNotesTheme
import com.ixranex.nothingnotes.util.HapticBus
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.LocalReduceMotion

/**
 * The app's root: the stored settings applied through the theme and the locals every screen reads,
 * then the nav graph with the launch targets [activity] holds, each reset once handled.
 */
@Composable
fun MainContent(settings: AppSettings, activity: MainActivity) {
    val themeMode by settings.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
    val textScale by settings.textScale.collectAsState(initial = 1f)
    val reduceMotion by settings.reduceMotion.collectAsState(initial = false)
    val hapticsEnabled by settings.hapticsEnabled.collectAsState(initial = true)
    val view = LocalView.current
    val haptics = remember(view, hapticsEnabled) { HapticBus(view, hapticsEnabled) }
    CompositionLocalProvider(
        LocalHapticBus provides haptics,
        LocalReduceMotion provides reduceMotion,
        LocalTextScale provides textScale,
    ) {
        NothingNotesTheme(themeMode = themeMode) {
            NotesNavGraph(
                deepLinkNoteId = activity.initialNoteId,
                deepLinkQuickNote = activity.quickNote,
                deepLinkPlanner = activity.openPlanner,
                onConsumeDeepLink = {
                    activity.initialNoteId = null
                    activity.quickNote = false
                    activity.openPlanner = false
                },
            )
        }
    }
}

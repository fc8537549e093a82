package com.ixranex.nothingnotes.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController

import com.ixranex.nothingnotes.ui.components.ScreenRippleHost
import com.ixranex.nothingnotes.ui.components.smokeBackground
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalReduceMotion
import com.ixranex.nothingnotes.util.LocalTilt
import com.ixranex.nothingnotes.util.rememberTilt

/** Top-level shell: atmosphere background + tilt provider around the routes. */
@Composable
fun NotesNavGraph(
    deepLinkNoteId: Long? = null,
    deepLinkQuickNote: Boolean = false,
    deepLinkPlanner: Boolean = false,
    onConsumeDeepLink: () -> Unit = {},
) {
    val nav = rememberNavController()
    // React to a deep link; keyed on the note id and both flags.
    LaunchedEffect(deepLinkNoteId, deepLinkQuickNote, deepLinkPlanner) {
        // Only the first matching branch runs, so planner wins over a note id, and a note id wins
        // over quick note.
        when {
            deepLinkPlanner -> {
                // Popping to home, but not removing it, leaves home as the back target under the
                // deep-linked screen.
                nav.navigate("planner") { popUpTo("home") { inclusive = false } }
                // Each branch reports the link as consumed once it has navigated.
                onConsumeDeepLink()
            }
            deepLinkNoteId != null -> {
                nav.navigate(Routes.editor(deepLinkNoteId)) { popUpTo("home") { inclusive = false } }
                onConsumeDeepLink()
            }
            deepLinkQuickNote -> {
                // 0L = new note.
                nav.navigate(Routes.editor(0L, null)) { popUpTo("home") { inclusive = false } }
                onConsumeDeepLink()
            }
        }
    }
    // Coroutines launched here are cancelled when this shell leaves composition.
    val scope = rememberCoroutineScope()
    val reduceMotion = LocalReduceMotion.current
    // Tilt is switched off while reduce-motion is on.
    val tilt = rememberTilt(!reduceMotion)
    val liquid = LocalLiquid.current

    // Screen-wide ripple host tinted with the accent colour.
    ScreenRippleHost(tint = liquid.accent, modifier = Modifier.fillMaxSize()) {
        // Atmosphere: a heavily-blurred smoke background behind the content.
        Box(
            Modifier.fillMaxSize()
                .blur(28.dp)
                .smokeBackground(),
        )
        // Only the routes see LocalTilt; the blurred background above does not.
        CompositionLocalProvider(LocalTilt provides tilt) {
            NotesNavContent(nav = nav, scope = scope)
        }
    }
}

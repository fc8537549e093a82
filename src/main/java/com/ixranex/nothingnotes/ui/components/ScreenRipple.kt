package com.ixranex.nothingnotes.ui.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.ixranex.nothingnotes.ui.editor.emitRippleAfterDelay
import kotlinx.coroutines.CoroutineScope

/** The screen-wide ripple of the nearest [ScreenRippleHost]; null outside one. */
val LocalScreenRipple = staticCompositionLocalOf<ScreenRippleState?> { null }

/**
 * Holds a [ScreenRippleState] for [content] and draws its wave fronts over it as rings in [tint].
 */
@Composable
fun ScreenRippleHost(tint: Color, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val state = remember { ScreenRippleState() }
    state.hostScope = rememberCoroutineScope()
    CompositionLocalProvider(LocalScreenRipple provides state) {
        Box(
            modifier.drawWithContent {
                drawContent()
                for (wave in state.waves) {
                    val p = wave.progress.value
                    drawCircle(
                        color = tint.copy(alpha = 0.22f * (1f - p)),
                        radius = size.maxDimension * p * wave.wavelength,
                        center = wave.origin,
                        style = Stroke(width = 2f + 10f * (1f - p)),
                    )
                }
            },
        ) { content() }
    }
}

/** Sends a wave from where [source] (if any) is pressed, in root coordinates, to the screen ripple. */
@Composable
fun Modifier.screenRipple(source: InteractionSource?): Modifier {
    val host = LocalScreenRipple.current ?: return this
    source ?: return this
    val scope = rememberCoroutineScope()
    var origin by remember { mutableStateOf(Offset.Zero) }
    LaunchedEffect(source, host) {
        source.interactions.collect {
            if (it is PressInteraction.Press) host.emit(scope, origin + it.pressPosition)
        }
    }
    return onGloballyPositioned { origin = it.boundsInRoot().topLeft }
}

/**
 * One wave at [at] (in root coordinates), staggered by [index] so several touch points ripple one
 * after another: the editor's [emitRippleAfterDelay] with no further origin to add.
 */
suspend fun ScreenRippleState.ripple(scope: CoroutineScope, at: Offset, index: Int) =
    emitRippleAfterDelay(index, this, scope, at, mutableStateOf(Offset.Zero))

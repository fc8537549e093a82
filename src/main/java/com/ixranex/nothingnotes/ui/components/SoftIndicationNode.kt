package com.ixranex.nothingnotes.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import com.ixranex.nothingnotes.util.HapticBus
import kotlinx.coroutines.launch

/**
 * Custom gesture indication: a soft circle that blooms outward from the press point
 * and fades as it settles. Also drives the haptics: touchDown on press, then a tap on a
 * quick release or cancel, touchUp once a press has been held.
 */
internal class SoftIndicationNode(
    private val interactionSource: InteractionSource,
    private val color: Color,
    val haptics: HapticBus?,
) : Modifier.Node(), DrawModifierNode {
    private val progress = Animatable(0f)
    private var origin = Offset.Unspecified
    private var pressedAt = 0L

    override fun onAttach() {
        // Runs in the node's scope, so collection stops when the node is detached.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        // Start time of this press; a release under 90 ms later counts as a quick
                        // tap.
                        pressedAt = System.currentTimeMillis()
                        haptics?.touchDown()
                        origin = interaction.pressPosition
                        // The bloom runs on its own, so a release is handled while it plays.
                        launch {
                            // Restart from zero so each new press blooms again from its own point.
                            progress.snapTo(0f)
                            progress.animateTo(1f, tween(420)) { invalidateDraw() }
                            // Final redraw once the animation ends at 1f, which clears the circle.
                            invalidateDraw()
                        }
                    }
                    is PressInteraction.Release, is PressInteraction.Cancel -> {
                        // A quick tap → a single tap; held/dragged → touchUp.
                        if (System.currentTimeMillis() - pressedAt < 90) haptics?.tap()
                        else haptics?.touchUp()
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val p = progress.value
        // Nothing is drawn before any press, at rest, or once the bloom completes.
        if (p <= 0f || p >= 1f || origin == Offset.Unspecified) return
        // Example: p = 0.5 gives eased 0.75, so the radius is 0.54 of the larger side, at alpha
        // 0.08.
        val eased = 1f - (1f - p) * (1f - p) // ease-out
        drawCircle(
            color = color.copy(alpha = 0.16f * (1f - p)),
            radius = size.maxDimension * 0.72f * eased,
            center = origin,
        )
    }
}

package com.ixranex.nothingnotes.ui.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import com.ixranex.nothingnotes.util.HapticBus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the plate stays after the finger lifts, in milliseconds. */
private const val TAP_MILLIS = 90L

/**
 * A rectangle filled on press and cleared shortly after the finger lifts.
 */
internal class SoftPlateNode(
    private val interactionSource: InteractionSource,
    private val color: Color,
    private val haptics: HapticBus?,
) : DelegatingNode(), DrawModifierNode {

    private var pressed = false

    override fun onAttach() {
        // coroutineScope is cancelled when the node detaches, which ends this collection.
        coroutineScope.launch {
            // Events are handled one at a time, so the delay below holds back the next event until
            // it ends.
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        pressed = true
                        haptics?.tick()
                        invalidateDraw()
                        haptics?.touchDown()
                    }
                    is PressInteraction.Release,
                    is PressInteraction.Cancel -> {
                        // Let the plate be seen before it goes.
                        if (pressed) delay(TAP_MILLIS)
                        // A Release or Cancel with no Press before it skips the wait but still
                        // reports touchUp.
                        pressed = false
                        invalidateDraw()
                        haptics?.touchUp()
                    }
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        // This is drawn before the content, so the plate sits underneath it.
        if (pressed) drawRect(color)
        drawContent()
    }
}

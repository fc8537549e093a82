package com.ixranex.nothingnotes.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

import com.ixranex.nothingnotes.util.HapticBus

/**
 * Press feedback that blooms softly from the finger and reports presses
 * to the haptic bus, in place of a ripple.
 */
class SoftIndication(
    private val color: Color,
    private val haptics: HapticBus?,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        SoftIndicationNode(interactionSource, color, haptics)

    /**
     * haptics is compared by identity. A factory rebuilt with the same colour and the same bus
     * counts as unchanged, and the existing node is kept. hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean =
        other is SoftIndication && other.color == color && other.haptics === haptics

    override fun hashCode(): Int = 31 * color.hashCode() + (haptics?.hashCode() ?: 0)
}

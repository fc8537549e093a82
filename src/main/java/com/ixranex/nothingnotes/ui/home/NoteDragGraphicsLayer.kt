/*
 * Styles a note row's graphics layer while that row is the one being dragged.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

class NoteDragGraphicsLayer(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableState<Float>,
) {
    operator fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Other rows leave the layer untouched, so only the dragged card lifts.
        if (!isDragging) return
        graphicsLayer.translationY = dragOffsetY.value
        graphicsLayer.scaleX = 1.03f
        graphicsLayer.scaleY = 1.03f
        graphicsLayer.shadowElevation = 16f
    }
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.ixranex.nothingnotes.util.DrawingStroke
import com.ixranex.nothingnotes.util.DrawingTool

/**
 * The drawing over the note while drawing is on: [DrawingSurface] taking strokes with [tool] in
 * [colour]; strokes drawn without a colour use the theme's text colour.
 */
@Composable
internal fun DrawingLayer(
    strokes: List<DrawingStroke>,
    onStrokes: (List<DrawingStroke>) -> Unit,
    tool: DrawingTool,
    colour: Int,
) {
    DrawingSurface(
        strokes = strokes,
        enabled = true,
        tool = tool,
        colour = colour,
        defaultInk = MaterialTheme.colorScheme.onBackground,
        onChange = onStrokes,
    )
}

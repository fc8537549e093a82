/*
 * Turns drag gestures into strokes and draws them. While a drag runs, the gesture handlers build a
 * list of canvas-relative points in `live`. When the drag ends, they pass the finished stroke to
 * `onChange` appended to the latest `strokes`. The Canvas draws those strokes plus the live one,
 * and `toPath` scales the stored 0..1 points back to pixels and smooths them.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.util.DrawingPoint
import com.ixranex.nothingnotes.util.DrawingStroke
import com.ixranex.nothingnotes.util.DrawingTool

/** Smallest normalised movement that records a new point. */
const private val MIN_STEP = 0.001f

/**
 * Renders finished [strokes] and the live stroke underneath a gesture layer. Points are
 * normalised to the canvas so a drawing tracks the paper as the surface resizes.
 */
@Composable
fun DrawingSurface(
    strokes: List<DrawingStroke>,
    enabled: Boolean,
    tool: DrawingTool,
    colour: Int,
    defaultInk: Color,
    onChange: (List<DrawingStroke>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds only the in-progress gesture; because the Canvas reads it, each added point triggers a
    // redraw, and it is cleared on end or cancel.
    var live by remember { mutableStateOf(emptyList<DrawingPoint>()) }

    // `pointerInput(Unit)` never restarts its block, so the gesture lambdas read these holders'
    // `.value` to see the latest strokes, callback, tool and colour instead of the first ones.
    val current = rememberUpdatedState(strokes)
    val commit = rememberUpdatedState(onChange)
    val activeTool = rememberUpdatedState(tool)
    val activeColour = rememberUpdatedState(colour)

    // When disabled, no pointer handler is attached and the surface only renders.
    val gesture = if (enabled) {
        modifier.pointerInput(Unit) {
            detectDragGestures(
                onDragStart = { start -> live = listOf(start.normalized(this)) },
                onDrag = { change, _ ->
                    val point = change.position.normalized(this)
                    val last = live.lastOrNull()
                    // Skip samples that barely moved from the previous point.
                    val moved = last == null ||
                        kotlin.math.abs(point.x - last.x) > MIN_STEP ||
                        kotlin.math.abs(point.y - last.y) > MIN_STEP
                    if (moved) live = live + point
                    change.consume()
                },
                onDragEnd = {
                    if (live.size > 1) {
                        // The surface keeps no stroke list of its own; it sends the full new list
                        // to the caller, and a drag with one recorded point adds nothing.
                        commit.value(
                            current.value + DrawingStroke(
                                points = live,
                                tool = activeTool.value,
                                colour = activeColour.value,
                            ),
                        )
                    }
                    live = emptyList()
                },
                onDragCancel = { live = emptyList() },
            )
        }
    } else {
        modifier
    }

    // The live stroke is appended last so it draws on top, using the current tool and colour;
    // strokes under two points are skipped.
    Canvas(modifier = gesture.fillMaxSize()) {
        (strokes + DrawingStroke(live, tool, colour)).forEach { stroke ->
            if (stroke.points.size < 2) return@forEach
            // A colour of 0 means no explicit colour and falls back to `defaultInk`.
            val ink = if (stroke.colour == 0) defaultInk else Color(stroke.colour)
            drawPath(
                path = stroke.toPath(size.width, size.height),
                color = ink.copy(alpha = stroke.tool.alpha),
                style = Stroke(width = stroke.tool.width.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                // Multiply tools darken what lies beneath instead of painting over it.
                blendMode = if (stroke.tool.multiply) BlendMode.Multiply else BlendMode.SrcOver,
            )
        }
    }
}

/**
 * Converts a pixel position to a 0..1 point, e.g. x=150 on a width of 300 gives 0.5; positions
 * dragged past an edge are clamped to it.
 */
private fun Offset.normalized(scope: PointerInputScope): DrawingPoint =
    DrawingPoint(
        x = (x / scope.size.width).coerceIn(0f, 1f),
        y = (y / scope.size.height).coerceIn(0f, 1f),
    )

/**
 * Drawn as a quadratic curve through the midpoints, so the sampled points read as a smooth line.
 */
private fun DrawingStroke.toPath(width: Float, height: Float): Path {
    // Scales back to pixels, e.g. 0.5 on a 400px width gives 200.
    val pts = points.map { Offset(it.x * width, it.y * height) }
    return Path().apply {
        moveTo(pts[0].x, pts[0].y)
        // With two points the loop below would not run, so a straight segment is drawn instead.
        if (pts.size == 2) {
            lineTo(pts[1].x, pts[1].y)
        } else {
            // Each interior point is a control point, and its curve ends halfway to the next
            // point. For points A, B, C: move to A, curve through B to the midpoint of B and C,
            // then line to C.
            for (i in 1 until pts.size - 1) {
                val mid = Offset((pts[i].x + pts[i + 1].x) / 2f, (pts[i].y + pts[i + 1].y) / 2f)
                quadraticTo(pts[i].x, pts[i].y, mid.x, mid.y)
            }
            pts.last().let { lineTo(it.x, it.y) }
        }
    }
}

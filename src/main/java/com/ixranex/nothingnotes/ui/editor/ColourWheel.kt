package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.drawingPalette

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.launch

/**
 * The drawing colour as a wheel whose centre sits beyond the bottom-right edge of the
 * screen. Dragging turns it a segment at a time, ticking on each one, and a release
 * settles it on the nearest colour. Tapping the segment at the front picks it, tapping
 * another segment turns that one to the front, and tapping outside the band dismisses.
 */
@Composable
fun ColourWheel(selected: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    val density = LocalDensity.current
    val haptics = LocalHapticBus.current
    val measurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()

    // The wheel turns in units of one segment; its value is the palette index at the
    // front, unwrapped so a turn can run past either end of the palette.
    val startAt = drawingPalette.indexOf(selected).coerceAtLeast(0)
    // Remembered without a key, so a later change to selected does not move an open wheel.
    val unwrapped = remember { Animatable(startAt.toFloat()) }
    // The last whole segment reached, so a drag ticks once per segment.
    var lastDetent by remember { mutableIntStateOf(startAt) }

    // Runs from 0 to 1 on opening. It scales the scrim, the tiles, the labels and the outline, so
    // they all fade in together.
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        haptics.press()
        appear.animateTo(1f, tween(durationMillis = 260, easing = FastOutSlowInEasing))
    }

    val innerRadius = with(density) { INNER_RADIUS.toPx() }
    val band = with(density) { BAND.toPx() }
    val outerRadius = innerRadius + band
    val edgeOffset = with(density) { CENTRE_RIGHT_OF_EDGE.toPx() }
    val bottomOffset = with(density) { CENTRE_ABOVE_BOTTOM.toPx() }
    // The pointerInput blocks are keyed on Unit and never restart, so they read the latest
    // callbacks through these.
    val latestOnPick by rememberUpdatedState(onPick)
    val latestOnDismiss by rememberUpdatedState(onDismiss)

    // Turns the wheel until [index] is at the front.
    fun settleOn(index: Int) {
        scope.launch {
            unwrapped.animateTo(
                targetValue = index.toFloat(),
                animationSpec = spring(dampingRatio = 0.78f, stiffness = 260f),
            )
            lastDetent = index
            haptics.press()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f * appear.value))
            .pointerInput(Unit) {
                // Taps and draws share this centre, so a tap finds the tile drawn under it.
                val anchor = Offset(size.width + edgeOffset, size.height - bottomOffset)
                detectTapGestures { tap ->
                    val index = segmentAt(tap, anchor, innerRadius, outerRadius, unwrapped.value)
                    when {
                        // Outside the band: dismiss.
                        index == null -> {
                            haptics.release()
                            latestOnDismiss()
                        }
                        // A tap on the front segment takes it.
                        abs(index - unwrapped.value) < 0.5f -> {
                            haptics.medium()
                            // mod, not rem, maps negative unwrapped indices back into the palette:
                            // -1 gives the last colour.
                            latestOnPick(drawingPalette[index.mod(drawingPalette.size)])
                            latestOnDismiss()
                        }
                        // Any other segment turns to the front instead.
                        else -> settleOn(index)
                    }
                }
            }
            .pointerInput(Unit) {
                // The drag writes the wheel's turn directly; on release the wheel carries
                // on by the last drag speed and settles on a whole segment.
                var velocity = 0f
                detectDragGestures(
                    onDragEnd = {
                        val fling = velocity
                        scope.launch {
                            // The last drag step in pixels, not a speed per second, carries the
                            // wheel on by 0.16 segment per pixel. A last step with along = 10 adds
                            // 1.6 segments before rounding to a whole segment.
                            val onto = (unwrapped.value - fling * 0.16f).roundToInt()
                            unwrapped.animateTo(
                                targetValue = onto.toFloat(),
                                animationSpec = spring(dampingRatio = 0.78f, stiffness = 260f),
                            )
                            // Recording the settled segment means the next drag ticks only when it
                            // leaves this one.
                            lastDetent = onto
                            haptics.press()
                        }
                        velocity = 0f
                    },
                    onDragCancel = { velocity = 0f },
                    onDrag = { change, drag ->
                        val along = -(drag.y + drag.x) / 2f
                        velocity = along
                        val next = unwrapped.value - along / DETENT_PX * 2f
                        scope.launch {
                            unwrapped.snapTo(next)
                        }
                        val detent = next.roundToInt()
                        if (detent != lastDetent) {
                            lastDetent = detent
                            haptics.tick()
                        }
                        change.consume()
                    },
                )
            },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val anchor = Offset(size.width + edgeOffset, size.height - bottomOffset)
            val corner = CORNER.toPx()
            // Each tile is centred on its own step, so it starts half a step before it.
            val halfStep = STEP_DEGREES / 2f

            val centre = unwrapped.value.roundToInt()
            // This draws 31 tiles covering 217°. Steps past either end of the palette repeat it
            // through mod.
            for (step in centre - VISIBLE_EITHER_SIDE..centre + VISIBLE_EITHER_SIDE) {
                val colour = drawingPalette[step.mod(drawingPalette.size)]
                // Tiles are centred on FRONT_DEGREES plus seven degrees per step. With step equal
                // to the turn, this gives 215 - 3.5 + 0.18 = 211.68 to 218.32.
                val fromAngle = (step - unwrapped.value) * STEP_DEGREES + FRONT_DEGREES - halfStep + GAP_DEGREES
                val toAngle = fromAngle + STEP_DEGREES - GAP_DEGREES * 2

                drawPath(
                    path = wheelSegment(anchor, innerRadius, outerRadius, fromAngle, toAngle, corner),
                    color = Color(colour).copy(alpha = appear.value),
                )

                // Masking off the alpha always leaves six hex digits.
                val hex = "#%06X".format(colour and 0xFFFFFF)
                val label = measurer.measure(
                    text = hex,
                    style = TextStyle(color = labelOn(colour).copy(alpha = 0.85f * appear.value), fontSize = 8.sp),
                )
                val angle = Math.toRadians(((fromAngle + toAngle) / 2f).toDouble())
                val mid = innerRadius + corner * 1.6f
                val position = Offset(
                    anchor.x + (cos(angle) * mid).toFloat(),
                    anchor.y + (sin(angle) * mid).toFloat(),
                )
                // The hex runs across the tile, turned over where it would read upside down.
                var along = (fromAngle + toAngle) / 2f + 90f
                // Where the tangent points left, the text is flipped. A middle of 170° gives 260°,
                // which becomes 80°.
                if (along > 90f && along < 270f) along -= 180f

                val graphics = drawContext
                val saved = graphics.size
                graphics.canvas.save()
                try {
                    graphics.transform.rotate(along, position)
                    drawText(
                        textLayoutResult = label,
                        topLeft = Offset(
                            position.x - label.size.width / 2f,
                            position.y - label.size.height / 2f,
                        ),
                    )
                } finally {
                    // Restoring in finally keeps one tile's rotation from carrying onto the next
                    // label.
                    graphics.canvas.restore()
                    graphics.size = saved
                }
            }
            // Outline the whole step at the front.
            val frontIndex = unwrapped.value.roundToInt()
            // Unlike the tiles, the outline leaves out the gaps, so it spans the full step. Drawn
            // after the tiles, it sits on top of them.
            val frontFrom = (frontIndex - unwrapped.value) * STEP_DEGREES + FRONT_DEGREES - halfStep
            drawPath(
                path = wheelSegment(anchor, innerRadius, outerRadius, frontFrom, frontFrom + STEP_DEGREES, corner),
                color = Color.White.copy(alpha = appear.value * 0.95f),
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }
}

/** The corner-rounded sector between [innerRadius] and [outerRadius], spanning
 *  [fromAngle]..[toAngle] about [centre]. */
private fun wheelSegment(
    centre: Offset, innerRadius: Float, outerRadius: Float,
    fromAngle: Float, toAngle: Float, corner: Float,
): Path {
    // Each arc stops short of the corners by the angle the corner radius covers on it.
    val outerInset = Math.toDegrees((corner / outerRadius).toDouble()).toFloat()
    val innerInset = Math.toDegrees((corner / innerRadius).toDouble()).toFloat()
    val outerBox = Rect(centre.x - outerRadius, centre.y - outerRadius, centre.x + outerRadius, centre.y + outerRadius)
    val innerBox = Rect(centre.x - innerRadius, centre.y - innerRadius, centre.x + innerRadius, centre.y + innerRadius)
    return Path().apply {
        moveTo(pointAt(centre, outerRadius, fromAngle + outerInset))
        arcTo(outerBox, fromAngle + outerInset, (toAngle - outerInset) - (fromAngle + outerInset), false)
        // Each corner is a quadratic curve whose control point is the sharp corner it replaces.
        quadraticTo(
            pointAt(centre, outerRadius, toAngle),
            pointAt(centre, outerRadius - corner, toAngle),
        )
        lineTo(pointAt(centre, innerRadius + corner, toAngle))
        quadraticTo(
            pointAt(centre, innerRadius, toAngle),
            pointAt(centre, innerRadius, toAngle - innerInset),
        )
        // The inner arc's sweep is negative, so it runs back from toAngle to fromAngle and closes
        // the outline.
        arcTo(innerBox, toAngle - innerInset, (fromAngle + innerInset) - (toAngle - innerInset), false)
        quadraticTo(
            pointAt(centre, innerRadius, fromAngle),
            pointAt(centre, innerRadius + corner, fromAngle),
        )
        lineTo(pointAt(centre, outerRadius - corner, fromAngle))
        quadraticTo(
            pointAt(centre, outerRadius, fromAngle),
            pointAt(centre, outerRadius, fromAngle + outerInset),
        )
        close()
    }
}

private fun pointAt(centre: Offset, radius: Float, degrees: Float): Offset {
    val angle = Math.toRadians(degrees.toDouble())
    return Offset(centre.x + (cos(angle) * radius).toFloat(), centre.y + (sin(angle) * radius).toFloat())
}

private fun Path.moveTo(point: Offset) = moveTo(point.x, point.y)
private fun Path.lineTo(point: Offset) = lineTo(point.x, point.y)
private fun Path.quadraticTo(control: Offset, end: Offset) =
    quadraticTo(control.x, control.y, end.x, end.y)

/** Black or white, whichever reads better on a tile's fill. */
private fun labelOn(argb: Int): Color {
    val r = ((argb shr 16) and 0xFF) / 255f
    val g = ((argb shr 8) and 0xFF) / 255f
    val b = (argb and 0xFF) / 255f
    // These weights are the Rec. 601 luma weights. Fills brighter than 0.55 get black text.
    return if (0.299f * r + 0.587f * g + 0.114f * b > 0.55f) Color.Black else Color.White
}

/** Which (unwrapped) segment sits at a tap for the current turn — null when the tap
 *  falls outside the band. */
private fun segmentAt(
    tap: Offset,
    anchor: Offset,
    innerRadius: Float,
    outerRadius: Float,
    unwrapped: Float,
): Int? {
    val dx = tap.x - anchor.x
    val dy = tap.y - anchor.y
    val radius = hypot(dx, dy)
    if (radius < innerRadius || radius > outerRadius) return null
    var degrees = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
    if (degrees < 0f) degrees += 360f
    // Taps on screen lie left of the centre, which sits beyond the right edge, so the angle stays
    // within 90..270 and never wraps across 0/360. For example, at 222° with the wheel at 3.0:
    // (222 - 215) / 7 + 3 = 4.
    return ((degrees - FRONT_DEGREES) / STEP_DEGREES + unwrapped).roundToInt()
}

/** Degrees each segment spans. */
private const val STEP_DEGREES = 7f

/** The direction of the front segment's centre. */
private const val FRONT_DEGREES = 215f

/** The gap left at each side of a tile. */
private const val GAP_DEGREES = 0.18f

/** Drag distance, in pixels, that turns the wheel by two segments. */
private const val DETENT_PX = 50f

/** How many segments are drawn on either side of the front. */
private const val VISIBLE_EITHER_SIDE = 15

/** How far right of the screen's edge the wheel's centre sits. */
private val CENTRE_RIGHT_OF_EDGE = 25.dp

/** How far above the screen's bottom the wheel's centre sits. */
private val CENTRE_ABOVE_BOTTOM = 127.dp

/** The radius of the band's inner edge. */
private val INNER_RADIUS = 356.dp

/** How deep the band runs. */
private val BAND = 52.dp

/** Radius of the rounded corners. */
private val CORNER = 7.dp

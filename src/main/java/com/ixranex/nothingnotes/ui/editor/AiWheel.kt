/*
 * Draws a full-screen overlay where the given items sit on a vertical drum: a vertical drag turns
 * it, release springs it to the nearest whole slot, and tapping the in-focus chip closes the
 * overlay before running that item's action. A single fractional position, turned, drives both the
 * drag handler and the drawing: each chip's angle, offset, scale, blur and alpha come from how far
 * its index is from that value. lastDetent tracks the rounded position so the haptic tick fires
 * once per slot crossed. The appear animation fades in the scrim and grows the chips from zero
 * scale when the overlay first opens.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

private const val PITCH = 32f       // degrees between slots
private const val REACH = 2.4f      // slots either side of centre that are drawn
private const val DETENT_PX = 78f   // drag distance per wheel click
/**
 * Damping ratio for the settle spring; being below 1, the wheel overshoots slightly before resting
 * on a slot.
 */
private const val SETTLE_DAMPING = 0.78f

/**
 * Depth-of-field wheel. Items live on a vertical drum seen side-on: the
 * snapped one is in focus and full size, the receding ones blur and shrink,
 * staggered diagonally. Bi-directional; drag snaps to detents with a click
 * per item, the centred item solidifies, tapping it activates and the wheel
 * folds away.
 */
@Composable
fun AiWheel(
    items: List<WheelItem>,
    anchorInset: Dp,
    onDismiss: () -> Unit,
) {
    // Returning here also keeps the coerceIn ranges below valid, since they need items.size - 1 to
    // be at least 0.
    if (items.isEmpty()) return
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    val density = LocalDensity.current
    // Stays within 0..items.size-1; for example, 1.5 means halfway between items 1 and 2.
    val turned = remember { Animatable(0f) } // continuous fractional index
    // Starts at 0 to match turned's starting value, so no tick fires before the wheel moves.
    var lastDetent by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val appear = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        haptics.press()
        appear.animateTo(1f, tween(280, easing = FastOutSlowInEasing))
    }

    val step = with(density) { 132.dp.toPx() }      // spacing along the body
    val edge = with(density) { 26.dp.toPx() }       // rim side
    val bulge = with(density) { 34.dp.toPx() }      // rim deepens off-centre
    // Used as translationY = y - lift, so the centred chip (y = 0) rests this far above the bottom
    // edge.
    val lift = with(density) { (anchorInset + 34.dp).toPx() } // rest the column above the anchor

    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = source, indication = null) {
                // Taps that land on a chip are consumed by the chip's own clickable, so only taps
                // on the scrim reach here.
                haptics.release()
                onDismiss()
            }
            .background(Color.Black.copy(alpha = 0.5f * appear.value))
            .pointerInput(items) {
                // Holds the latest per-event drag delta, not an averaged velocity, and is read on
                // release to pick the fling distance.
                var speed = 0f
                detectVerticalDragGestures(
                    onVerticalDrag = { _, dragAmount ->
                        speed = dragAmount
                        val next = (turned.value - dragAmount / DETENT_PX)
                            .coerceIn(0f, (items.size - 1).toFloat())
                        scope.launch { turned.snapTo(next) }
                        val detent = next.roundToInt()
                        if (detent != lastDetent) {
                            // roundToInt flips at the halfway point, so dragging up 40px from 0
                            // gives 40/78 ≈ 0.51, which rounds to detent 1 and ticks once.
                            lastDetent = detent
                            haptics.tick() // a click per detent
                        }
                    },
                    onDragCancel = { speed = 0f },
                    onDragEnd = {
                        // Read now: speed is cleared below before the launched fling runs.
                        val last = speed
                        scope.launch {
                            // Pushes past the release point by 0.16 slot per pixel of the last
                            // drag event; for example, turned 2.3 with a final delta of -10px
                            // gives 2.3 + 1.6 = 3.9, which rounds to 4 and is then clamped to the
                            // last index.
                            val flung = (turned.value - last * 0.16f)
                                .roundToInt()
                                .coerceIn(0, items.size - 1)
                            turned.animateTo(flung.toFloat(), spring(SETTLE_DAMPING, 260f))
                            if (flung != lastDetent) lastDetent = flung
                            haptics.press()
                        }
                        speed = 0f
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Each chip's position depends only on delta = index - turned, so chips slide continuously
        // as turned changes.
        items.forEachIndexed { index, item ->
            val delta = index - turned.value
            if (abs(delta) > REACH) return@forEachIndexed
            // For example, delta 2 gives 64°, cos ≈ 0.44 and sin ≈ 0.90, so the chip sits about
            // 119dp below the centre, blurred by about 3.9dp, at scale ≈ 0.89 and alpha ≈ 0.19.
            val rad = PI.toFloat() * (delta * PITCH) / 180f
            val c = cos(rad)
            if (c <= 0.05f) return@forEachIndexed // behind the drum
            val y = step * sin(rad)
            val depth = c.coerceIn(0f, 1f)
            val blurDp = ((1f - depth) * 7f).dp
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd) // fan leans left of the column
                    .graphicsLayer {
                        // The rim offset grows as depth falls, so chips further from centre move
                        // further left, which staggers them diagonally.
                        translationX = -(edge + (1f - depth) * bulge)
                        translationY = y - lift
                        // Tilts each chip by its angle on the drum, so the rows above and below
                        // appear to face away from the viewer.
                        rotationX = -delta * PITCH
                        // Scales the camera distance with screen density so the tilt's perspective
                        // looks the same on different displays.
                        cameraDistance = 12f * this.density
                        scaleX = (0.8f + 0.2f * depth) * appear.value
                        scaleY = (0.8f + 0.2f * depth) * appear.value
                        alpha = depth * depth * appear.value
                    }
                    .blur(blurDp),
            ) {
                // enabled needs cos > 0.88, which is about 28°, or roughly 0.89 of a slot. At
                // rest, only the snapped chip (depth 1) qualifies, because its neighbours at 32°
                // have cos ≈ 0.85.
                WheelChip(
                    item = item,
                    emphasis = depth,
                    enabled = depth > 0.88f, // only the solidified slot is live
                    onClick = {
                        haptics.press()
                        onDismiss()
                        item.onPick()
                    },
                )
            }
        }
    }
}

/**
 * Renders one pill-shaped row with an icon and a single-line label. emphasis (0..1) blends the
 * icon tint toward the accent colour and raises the border's top alpha from 0.10 to 0.24.
 */
@Composable
private fun WheelChip(
    item: WheelItem,
    emphasis: Float,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val liquid = LocalLiquid.current
    val haptics = LocalHapticBus.current
    Row(
        modifier = Modifier
            .widthIn(max = 196.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.97f))
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.10f + 0.14f * emphasis),
                        Color.White.copy(alpha = 0.04f),
                    ),
                ),
                RoundedCornerShape(50),
            )
            // enabled is false for the receding slots, so blurred ghosts never
            // grow an accidental ripple.
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When detail is blank, the label serves as the accessibility description.
        Icon(
            imageVector = item.icon,
            contentDescription = item.detail.ifBlank { item.label },
            modifier = Modifier.size(16.dp),
            tint = lerp(MaterialTheme.colorScheme.onSurfaceVariant, liquid.accent, emphasis),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = item.label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

package com.ixranex.nothingnotes.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import kotlin.math.max

/** Frosted glass panel: translucent fill + hairline rim + top-lit specular sheen. While [pressed], the
 *  panel briefly scales down and drains to a frosted transparent, so the wall behind reads through it. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(18.dp),
    tinted: Boolean = false,
    pressed: Boolean = false,
    inset: Boolean = false,
    /** Bends the light through the panel: the accent wash of [tinted] shows through it. */
    refracting: Boolean = false,
    /** Base opacity of the panel body. */
    fillAlpha: Float = 0.78f,
    /** Rim thickness. */
    borderWidth: Dp = 1.dp,
    interactionSource: InteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val c = LocalLiquid.current
    val depth by rememberPressDepth(interactionSource)
    // Press depth melts glass to frosted-transparent (negative level) so the wall reads through.
    // A persistently [inset] surface rests at that same frosted state,
    // and touching it digs deeper still.
    val level = max(depth, if (pressed) 1f else 0f)
    // The inset state eases in through a spring rather than jumping.
    val base = if (inset) -1f else 0f
    val settled by animateFloatAsState(
        targetValue = base,
        animationSpec = spring(dampingRatio = 0.7f),
        label = "glassLevel",
    )
    // Inset rest (-1) and press depth combine. Fully pressed, a plain panel reaches -0.55 and an
    // inset one reaches -1.55.
    val gl = settled - 0.55f * level
    // With the default 0.78, fill alpha is 0.78 at rest, 0.659 when a plain panel is pressed and
    // 0.439 when an inset one is pressed. The 0.30 floor keeps a deeply drained panel from
    // vanishing.
    val fill = c.glassTint.copy(alpha = (fillAlpha + 0.22f * gl).coerceIn(0.30f, 1f))
    // Rim alpha scales with 1 + 0.5·gl, so it halves at inset rest and drops to 0.225× when an
    // inset panel is pressed. It reaches zero at gl = -2.
    val rim = c.glassBorder.copy(alpha = (c.glassBorder.alpha * (1f + 0.5f * gl)).coerceIn(0f, 1f))
    // Specular sheen fades out along with the glass — a drained panel cannot catch light.
    val sheenGain = (gl + 1f).coerceIn(0f, 1f)
    // A tinted surface shines as a wash of the accent itself rather than a sheen — substance
    // that reads as a saturated coloured medium, never a shape added on top of the colour.
    val tintWash = if (tinted || refracting) c.accent.copy(alpha = 0.14f) else Color.Transparent
    // Nothing-style "punched structure": the panel compresses imperceptibly while touched,
    // like a shutter or a keystroke — a mechanical acknowledgement beneath the glass motion
    Box(
        modifier = modifier
            .graphicsLayer {
                // Scale applies at draw time only, so layout size is unchanged. A full press
                // shrinks the panel to 97%.
                val punch = 1f - 0.03f * level
                scaleX = punch
                scaleY = punch
            }
            .clip(shape)
            .background(fill, shape)
            // Same wash over the glass fill, so it adapts to every accent
            .background(tintWash, shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        c.glassHighlight.copy(alpha = c.glassHighlight.alpha * sheenGain),
                        Color.Transparent,
                    ),
                    endY = 36f,
                ),
                shape,
            )
            .border(BorderStroke(borderWidth, rim), shape)
            // Ripple over the glass, so the surface lights up under the finger
            .softRipple(interactionSource, c.accent)
            .screenRipple(interactionSource),
        content = content,
    )
}

/** Solid action button: accent fill with a top-lit specular dome; dims and softens while pressed */
@Composable
fun GlassButton(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(50),
    enabled: Boolean = true,
    pressed: Boolean = false,
    interactionSource: InteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val c = LocalLiquid.current
    val depth by rememberPressDepth(interactionSource)
    val level = max(depth, if (pressed) 1f else 0f)
    // While pressed, the fill darkens and the specular dome drains away: a switch being set
    Box(
        modifier = modifier
            .graphicsLayer {
                // A button crushes deeper than a panel, down to 95% at full press.
                val punch = 1f - 0.05f * level
                scaleX = punch
                scaleY = punch
            }
            .clip(shape)
            .background(
                if (enabled) c.accent.copy(alpha = 1f - 0.18f * level)
                else c.glassTint.copy(alpha = 0.78f),
                shape,
            )
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = (if (enabled) 0.16f else 0.04f) * (1f - level)),
                        Color.Transparent,
                    ),
                    endY = 30f,
                ),
                shape,
            )
            .border(
                BorderStroke(1.dp, if (enabled) Color.White.copy(alpha = 0.18f) else c.glassBorder),
                shape,
            )
            // Light ink blooming over the key
            .softRipple(interactionSource, Color.White)
            .screenRipple(interactionSource),
        content = content,
    )
}

/** Springy depth shared by every touchable glass primitive. Presses crush in almost
 * instantly (tween); releases rebound softly (spring).
 * Returns 0→1 "how held" that callers blend into scale / fill / dome intensity. */
@Composable
fun rememberPressDepth(source: InteractionSource?): State<Float> {
    // The value is not keyed to the source, so a new source continues from the current depth.
    val d = remember { Animatable(0f) }
    LaunchedEffect(source) {
        // Without a source, depth stays at 0 and only [pressed] drives the visuals.
        source ?: return@LaunchedEffect
        source.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> d.animateTo(1f, tween(90))
                // Rebound: snap back with a touch of overshoot — never linger on the press
                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    // This lets the rebound start from full depth, so each tap shows a complete
                    // crush.
                    if (d.value < 1f) d.animateTo(1f, tween(70))  // press animation had not finished
                    // Damping 0.5 overshoots, so depth can briefly fall below 0 on the way back.
                    d.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 420f))
                }
            }
        }
    }
    return d.asState()
}

/** A soft bloom of light spreading from the exact touch point — the surface illuminating
 * under the finger, not an opaque ripple. Drawn over the content. */
@Composable
private fun Modifier.softRipple(source: InteractionSource?, tint: Color): Modifier {
    // Without a source there is nothing to track, so no bloom is drawn.
    source ?: return this
    val p = remember { Animatable(0f) }
    var origin by remember { mutableStateOf(Offset.Unspecified) }
    LaunchedEffect(source) {
        source.interactions.collect { interaction ->
            if (interaction is PressInteraction.Press) {
                origin = interaction.pressPosition
                // Each press restarts the bloom from zero at its own touch point.
                p.snapTo(0f)
                p.animateTo(1f, tween(460))
            }
        }
    }
    // Drawing after drawContent puts the bloom over the children.
    return drawWithContent {
        drawContent()
        val t = p.value
        // Nothing is drawn at rest, after the bloom finishes, or before the first press sets an
        // origin.
        if (t > 0f && t < 1f && origin != Offset.Unspecified) {
            // Ease-out growth to 75% of the larger side. At t = 0.5 the radius is 0.5625 ×
            // maxDimension and alpha is 0.09.
            val radius = size.maxDimension * 0.75f * (1f - (1f - t) * (1f - t))
            drawCircle(
                color = tint.copy(alpha = (1f - t) * 0.18f),
                radius = radius,
                center = origin,
            )
        }
    }
}

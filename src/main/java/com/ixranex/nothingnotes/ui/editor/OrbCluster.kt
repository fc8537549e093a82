package com.ixranex.nothingnotes.ui.editor

import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.ui.components.LocalScreenRipple
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.LocalTilt
import com.ixranex.nothingnotes.util.safeTilt
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ── Sizing ──────────────────────────────────────────────────────────────
/**
 * Orbs shown per page. Together with the overflow orb that makes three, the
 * number of orb slots the shader has.
 */
private const val ORBS_PER_PAGE = 2

/**
 * The shader has exactly three orb slots (c, s, t and k, numbered 0 to 2). A slot whose horizontal
 * radius is zero or less contributes nothing to the field, so unused slots are switched off by
 * zeroing them.
 */
private const val ORB_SHADER = """
uniform float2 c0;
uniform float2 c1;
uniform float2 c2;
uniform float2 s0;
uniform float2 s1;
uniform float2 s2;
uniform float3 t0;
uniform float3 t1;
uniform float3 t2;
uniform float k0;
uniform float k1;
uniform float k2;
uniform float rref;
uniform float time;

float hash(float2 p) {
    return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453);
}

float noise(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    float2 u = f * f * (3.0 - 2.0 * f);
    return mix(
        mix(hash(i), hash(i + float2(1.0, 0.0)), u.x),
        mix(hash(i + float2(0.0, 1.0)), hash(i + float2(1.0, 1.0)), u.x),
        u.y
    );
}

// Three octaves. Four put the top one at about three pixels a cell on a ball
// this size, which is not folded liquid, it is grain.
float fbm(float2 p) {
    float v = 0.0;
    float a = 0.5;
    for (int i = 0; i < 3; i++) {
        v += a * noise(p);
        p = p * 2.0 + float2(1.7, 9.2);
        a *= 0.5;
    }
    return v;
}

// One orb's contribution to the field. Ellipse radii, so a squashed orb still
// merges correctly with its neighbours.
float lump(float2 p, float2 c, float2 s) {
    if (s.x <= 0.0) {
        return 0.0;
    }
    float2 e = (p - c) / s;
    float q = dot(e, e);
    // Falls off as the fourth power, not the second.
    //
    // With a squared falloff two orbs a full row apart still summed past the
    // threshold, so the cluster never actually came apart — it just stretched.
    // This way the neck breaks at about two and a half radii, which is inside
    // the distance they travel when they scatter.
    return 1.0 / (q * q + 0.035);
}

float field(float2 p) {
    return lump(p, c0, s0) + lump(p, c1, s1) + lump(p, c2, s2);
}

// Height of the merged surface: zero outside, rising to nearly one at a centre.
// This is the metaball proper — the isosurface of a summed field, which bulges
// into a neck between two orbs before they touch and snaps as they part.
float height(float2 p) {
    float f = field(p);
    return clamp(1.0 - 1.0 / max(f, 0.0001), 0.0, 1.0);
}

half4 main(float2 coord) {
    // A slow ripple on the field itself, so the merged edge breathes instead of
    // sitting still. Done here rather than on an outline path: there is no
    // outline any more, the shape *is* the field.
    // Everything animated below moves the noise domain around a *circle* rather
    // than dragging it in a straight line.
    //
    // A linear drift never comes back to where it started, so when the clock
    // wrapped from 2π to 0 the whole field jumped — the loop was the most
    // visible thing about it. A circular path has the clock's own period, so
    // the last frame and the first frame are the same frame.
    float2 orbit = float2(cos(time), sin(time));
    float warp = (fbm(coord / (rref * 1.6) + orbit * 0.55) - 0.5) * 0.06;

    // The ripple is only allowed where there is a surface to ripple.
    //
    // Added everywhere, it lifted the height a hair above zero across the whole
    // canvas — and since the canvas is a rectangle, that showed up as a faint
    // patterned panel sitting behind the orbs. Gating it on the field means the
    // empty page stays exactly as empty as it was.
    float f0 = field(coord);
    float near = smoothstep(0.45, 1.0, f0);
    float h = clamp(1.0 - 1.0 / max(f0, 0.0001) + warp * near, 0.0, 1.0);
    if (h <= 0.004) {
        return half4(0.0);
    }
    float z = sqrt(h);

    // The normal comes from the height field, so the lighting follows the neck
    // between two merged orbs as if it were one moulded surface.
    float eps = max(rref * 0.10, 1.0);
    float dhx = height(coord + float2(eps, 0.0)) - height(coord - float2(eps, 0.0));
    float dhy = height(coord + float2(0.0, eps)) - height(coord - float2(0.0, eps));
    float3 n = normalize(float3(-dhx * 2.2, -dhy * 2.2, 0.42 + 0.35 * z));

    // Colour is whichever orbs are nearest, in proportion — two touching orbs
    // blend across the neck rather than one abruptly winning.
    float w0 = lump(coord, c0, s0);
    float w1 = lump(coord, c1, s1);
    float w2 = lump(coord, c2, s2);
    float wsum = max(w0 + w1 + w2, 0.0001);
    float3 tint = (t0 * w0 + t1 * w1 + t2 * w2) / wsum;
    float strength = (k0 * w0 + k1 * w1 + k2 * w2) / wsum;

    // The liquid inside. One field across the whole cluster, because merged
    // orbs are one body of liquid, not two with a seam down the middle.
    float2 uv = coord / (rref * 2.4);
    float2 q = float2(fbm(uv * 1.5 + orbit * 0.5), fbm(uv * 1.5 + 5.2 + orbit.yx * 0.4));
    float2 w = float2(fbm(uv * 1.5 + 2.2 * q + orbit * 0.6), fbm(uv * 1.5 + 2.2 * q + 3.3));
    float f = fbm(uv * 1.7 + 2.4 * w);

    // Phase advances by exactly one turn per cycle, so this loops too.
    float bands = abs(sin(f * 4.0 + time));
    float caustic = pow(bands, 3.0) * 0.55;

    // Fresnel, split per channel: glass bends short wavelengths harder, so a
    // real rim carries a faint spectrum. Small on purpose.
    float fresR = pow(1.0 - z, 2.1);
    float fresG = pow(1.0 - z, 2.5);
    float fresB = pow(1.0 - z, 3.0);

    float3 key = normalize(float3(-0.45, -0.55, 0.70));
    float lambert = clamp(dot(n, key), 0.0, 1.0);
    float3 fill = normalize(float3(0.55, 0.60, -0.35));
    float rim = pow(clamp(dot(n, fill), 0.0, 1.0), 2.0);

    // Restrained. Every one of these terms adds light, and with all of them at
    // full strength the glass stopped reading as a material and started reading
    // as a lamp — the colour was being drowned by its own highlights.
    float3 body = tint * (0.52 + 0.48 * f);
    float3 col = body * (0.42 + 0.70 * lambert)
        + tint * caustic * 0.22
        + tint * rim * 0.28
        + float3(fresR, fresG, fresB) * 0.16;

    float spec = pow(clamp(dot(n, key), 0.0, 1.0), 26.0);
    col += float3(spec * 0.34);

    float alpha = clamp(0.66 + 0.20 * fresG + 0.10 * caustic + 0.14 * rim + spec, 0.0, 1.0)
        * strength;
    alpha *= smoothstep(0.0, 0.05, h);
    return half4(col * alpha, alpha);
}
"""

// ── Palette ─────────────────────────────────────────────────────────────

val ORB_COLOURS = listOf(
    Color(0xFFE61F26), Color(0xFF2E7BF6), Color(0xFF23C55E),
    Color(0xFFF5A524), Color(0xFF8B5CF6), Color(0xFF06B6D4),
)

/**
 * The overflow orb uses this grey, drawn smaller and at 0.72 strength, so it stands apart from
 * list orbs.
 */
private val OVERFLOW_COLOUR = Color(0xFFAFAFAF)

/**
 * A small cluster of liquid orbs, one per sub-list, shown [ORBS_PER_PAGE] at a
 * time. Tapping gathers or scatters them; tapping a scattered orb opens its
 * list, and the overflow orb turns the page.
 */
@Composable
fun OrbCluster(
    lists: List<SubList>,
    onOpen: (SubList) -> Unit,
    modifier: Modifier = Modifier,
    orbSize: Dp = 34.dp,
) {
    // With no lists there is nothing to draw. Returning here also guarantees lists.first() below
    // and keeps pages at 1 or more.
    if (lists.isEmpty()) return

    val haptics = LocalHapticBus.current
    val ripple = LocalScreenRipple.current
    val density = LocalDensity.current
    // Where the cluster sits in the root, so a local tap can be turned into a
    // root position for the ripple.
    var orbOrigin by remember { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()
    val measurer = rememberTextMeasurer()

    // Held as states so the settle and hit helpers can read and turn them.
    val scatteredState = remember { mutableStateOf(false) }
    var scattered by scatteredState

    // ── Liquid ──
    //
    // Device tilt nudges the cluster's anchor; a looping clock drives the liquid.
    val rawTilt by LocalTilt.current
    val tilt = rawTilt.safeTilt
    // The tap handler below outlives recompositions, so it reads the tilt through this.
    val liveTilt by rememberUpdatedState(tilt)
    // The clock runs from 0 to 2π over 7.2 s and then restarts. Every animated term (drift,
    // breath, blob outline, shader orbit and bands) uses sin or cos of a whole multiple of time,
    // so the wrap from 2π back to 0 is seamless.
    val clock = rememberInfiniteTransition(label = "orbLife")
    val time by clock.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(7200, easing = LinearEasing)),
        label = "orbTime",
    )

    // ── Window over the notes ──
    //
    // Lists are shown ORBS_PER_PAGE at a time. With more than one page an
    // overflow orb is added; tapping it turns the page, and while scattered it
    // shows the next page's names in its slot.
    val pageState = remember(lists.size) { mutableStateOf(0) }
    var page by pageState
    // Ceiling division: 5 lists at 2 per page gives (5 + 1) / 2 = 3 pages. Because of the early
    // return above, pages is at least 1.
    val pages = (lists.size + ORBS_PER_PAGE - 1) / ORBS_PER_PAGE
    val window = lists.drop(page * ORBS_PER_PAGE).take(ORBS_PER_PAGE)
    // This is the page after the current one, wrapping to the first. For example, with 5 lists
    // there are 3 pages, and on page 2 this takes lists 0 and 1. The labels are joined with no
    // separator. The coerceAtLeast guard keeps the modulo away from zero.
    val nextLabels = lists.drop(((page + 1) % pages.coerceAtLeast(1)) * ORBS_PER_PAGE)
        .take(ORBS_PER_PAGE).joinToString("") { it.label }
    // The overflow cell exists whenever there's more than one page.
    // Always tappable — it's the page toggle.
    val hasOverflow = pages > 1
    // This is 1 to 3 slots, and it never exceeds the three Animatables or the three shader slots.
    val slots = window.size + if (hasOverflow) 1 else 0

    // Per-orb offset from the cluster anchor, and a squash factor (1 = round)
    // that the press animation plays on.
    val offsets = remember { List(3) { Animatable(Offset.Zero, Offset.VectorConverter) } }
    val wobbles = remember { List(3) { Animatable(1f) } }

    // Geometry in pixels, shared by the gesture handler and both canvases.
    val r = with(density) { orbSize.toPx() } / 2f
    // One step equals the 1.3 × orbSize cell width used for clusterW, so a scattered row fits the
    // box.
    val step = with(density) { orbSize.times(1.3f).toPx() }
    val lean = with(density) { 2.5.dp.toPx() }

    // Move every orb to its target (orbClusterTarget) whenever the state, page or slot count
    // changes. The liquid drift is layered on top in the Canvas below.
    LaunchedEffect(scattered, page, slots) {
        // All three Animatables are moved; an unused slot goes back to the anchor.
        offsets.forEachIndexed { i, a ->
            launch { orbSettleAnimation(i, a, slots, lean, step, scatteredState) }
        }
    }

    // If the shader fails to compile, painted blobs render instead of crashing
    // the note editor.
    val orbShader = remember {
        // RuntimeShader needs API 33. A compile failure is logged and yields null, which selects
        // the painted fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { RuntimeShader(ORB_SHADER) }
                .onFailure { Log.e("OrbCluster", "orb shader failed", it) }.getOrNull()
        } else null
    }

    // One wide cell per orb so nothing crowds. When there's more than one page,
    // the overflow orb is part of the slice (so its label tracks the shifting page
    // and it scatters like any other orb).
    val clusterW = orbSize * 1.2f + (slots - 1) * (orbSize * 1.3f)
    val clusterH = orbSize * 1.5f

    // With the default 34 dp and three slots, the box is 40.8 + 2 × 44.2 = 129.2 dp wide and 51 dp
    // tall.
    Box(
        modifier
            .size(clusterW, clusterH)
            .onGloballyPositioned { orbOrigin = it.positionInRoot() }
            .pointerInput(lists, scattered, page) {
                // The anchor is derived the same way as in the draw code below,
                // so hit zones match what is drawn.
                detectTapGestures { tap ->
                    val anchor = Offset(
                        size.width - r * 1.1f + liveTilt.x * r * 0.34f,
                        size.height / 2f + liveTilt.y * r * 0.3f,
                    )
                    // The ripple fires on every tap, whatever the tap goes on to do. The tap is
                    // local, so it is offset by the cluster's root position.
                    ripple?.emit(scope, orbOrigin + tap)
                    if (!scattered) {
                        // When the orbs are gathered, any tap just scatters them. No hit test is
                        // made.
                        haptics.medium(); scattered = true; return@detectTapGestures
                    }
                    // Taps only get here when the orbs are scattered. This picks the nearest drawn
                    // slot, using the live animated offsets.
                    val hit = (0 until slots).minByOrNull { i ->
                        (anchor + offsets[i].value - tap).getDistance()
                    }
                    // A tap counts as a hit within 1.35 radii of a centre. At the default 34 dp
                    // that is about 23 dp.
                    val near = hit != null &&
                            (anchor + offsets[hit].value - tap).getDistance() <= r * 1.35f
                    if (hit != null && near) {
                        haptics.press()
                        // Launched because the wobble and the waits suspend: a list orb opens its
                        // list, the overflow orb turns the page.
                        scope.launch { orbHit(hit, window, onOpen, pages, wobbles, scatteredState, pageState) }
                    } else {
                        // A tap away from every orb gathers the cluster.
                        haptics.tap(); scattered = false
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Liquid pass first; the labels are drawn over it by the second canvas.
        Canvas(Modifier.fillMaxSize()) {
            // Same anchor as the gesture block derives.
            val anchor = Offset(
                size.width - r * 1.1f + tilt.x * r * 0.34f,
                size.height / 2f + tilt.y * r * 0.3f,
            )

            val orbs = (0 until slots).map { i ->
                val list = window.getOrNull(i)
                // Drift is added at draw time, so the spring targets and hit testing ignore it.
                val base = anchor + offsets[i].value + drift(time, i, r)
                val wob = wobbles[i].value
                // At full squash (wob 0.18), the radii are about 1.97r wide by 0.19r tall. The
                // breath varies both by ±1.8%, and the overflow orb is drawn at 0.88 of the size.
                DrawnOrb(
                    centre = base,
                    // The wobble squashes one axis as it stretches the other; a
                    // slow breath scales both, and the overflow orb is smaller.
                    radii = Offset(r * 1.08f * (2f - wob), 1.08f * r * wob) *
                            (sin(time + i * 1.7f) * 0.018f + 1f) *
                            (if (list == null) 0.88f else 1f),
                    colour = list?.let { ORB_COLOURS[it.colour % ORB_COLOURS.size] }
                        ?: OVERFLOW_COLOUR,
                    strength = if (list != null) 1f else 0.72f,
                )
            }
            // Without the shader, each orb is painted separately on its own blob path, so
            // neighbouring orbs overlap instead of merging.
            if (orbShader != null) {
                drawMetaballs(orbShader, orbs, r, time)
            } else {
                // No AGSL (below API 33, or the shader failed): paint each orb.
                orbs.forEachIndexed { i, o -> drawPaintedOrb(o, blobPath(o.centre, o.radii.x, time, i * 1.7f)) }
            }
        }
        // This canvas is drawn after the liquid pass, so the labels sit on top of it.
        Canvas(Modifier.fillMaxSize()) {
            val centre = Offset(
                size.width - r * 1.1f + tilt.x * r * 0.34f,
                size.height / 2f + tilt.y * r * 0.3f,
            )
            // When gathered, one label is drawn on slot 0. It shows the list count if there is
            // more than one list, or the only list's label otherwise.
            if (!scattered) {
                drawOrbLabel(
                    measurer,
                    if (lists.size > 1) lists.size.toString() else lists.first().label,
                    centre + offsets[0].value + drift(time, 0, r), wobbles[0].value,
                    ORB_COLOURS[lists.first().colour % ORB_COLOURS.size],
                )
            } else {
                for (i in 0 until slots) {
                    val list = window.getOrNull(i)
                    // If this orb IS the overflow column (list == null), show the
                    // next page's names in its slot so the user previews what
                    // tapping it will reveal.
                    val label = list?.label ?: nextLabels
                    drawOrbLabel(
                        measurer, label,
                        centre + offsets[i].value + drift(time, i, r), wobbles[i].value,
                        if (list != null) ORB_COLOURS[list.colour % ORB_COLOURS.size] else Color.Black,
                    )
                }
            }
        }
    }
}

/** Draws [label] centred on an orb; [scale] follows the orb's vertical squash. */
private fun DrawScope.drawOrbLabel(
    measurer: TextMeasurer, label: String, centre: Offset, scale: Float,
    onColour: Color,
) {
    // Always white: the orb surface is deep enough in both themes for white
    // text to read on any hue.
    val col = Color.White
    // Longer labels get a smaller size and a little tracking so they fit the orb.
    val size = if (label.length > 1) 11.sp else 13.sp
    val tracked = TextStyle(
        color = col,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        letterSpacing = if (label.length > 1) 0.5.sp else 0.sp,
    )
    val result = measurer.measure(AnnotatedString(label), tracked)
    // The half-height offset is scaled by the squash, so the text rides with the flattened orb.
    drawText(
        result,
        topLeft = Offset(
            x = centre.x - result.size.width / 2f,
            y = centre.y - result.size.height / 2f * scale,
        ),
    )
}

/** AGSL metaball surface. */
private fun DrawScope.drawMetaballs(
    runtimeShader: RuntimeShader,
    orbs: List<DrawnOrb>,
    radiusPx: Float,
    time: Float,
) {
    // This loop always writes all three shader slots. Missing orbs get zero radius, colour and
    // strength, so their lump() weight is zero and they drop out of the blend. Any orb past the
    // third would be ignored, but slots never exceeds ORBS_PER_PAGE + 1 = 3.
    for (i in 0 until 3) {
        val orb = orbs.getOrNull(i)
        runtimeShader.setFloatUniform("c$i", orb?.centre?.x ?: 0f, orb?.centre?.y ?: 0f)
        runtimeShader.setFloatUniform("s$i", orb?.radii?.x ?: 0f, orb?.radii?.y ?: 0f)
        runtimeShader.setFloatUniform("t$i", orb?.colour?.red ?: 0f, orb?.colour?.green ?: 0f, orb?.colour?.blue ?: 0f)
        runtimeShader.setFloatUniform("k$i", orb?.strength ?: 0f)
    }
    // The noise scale and the normal sampling step in the shader are both derived from this
    // radius.
    runtimeShader.setFloatUniform("rref", radiusPx)
    runtimeShader.setFloatUniform("time", time)

    // The shader covers the whole canvas. It returns full transparency wherever the surface height
    // is 0.004 or less.
    drawRect(brush = ShaderBrush(runtimeShader), size = size)
}

/**
 * Fallback when AGSL is unavailable: a painted orb — tinted body, bevelled rim
 * stroke and a specular dot.
 */
private fun DrawScope.drawPaintedOrb(orb: DrawnOrb, shape: Path) {
    // Only the horizontal radius is used, so the fallback ignores the vertical squash.
    val r = orb.radii.x
    val hi = Offset(orb.centre.x - 0.32f * r, orb.centre.y - 0.38f * r)
    // Base body: a bright core fading into the orb's tint.
    drawPath(shape, Brush.radialGradient(
        listOf(
            Color.White.copy(alpha = orb.strength * 0.3f),
            orb.colour.copy(alpha = orb.strength * 0.3f),
            orb.colour.copy(alpha = orb.strength * 0.48f),
        ),
        center = hi, radius = r * 2.1f,
    ))
    // Bevelled rim, lightened at both ends of the diagonal.
    drawPath(shape, Brush.linearGradient(
        listOf(
            orb.colour.lighten(0.55f).copy(alpha = orb.strength * 0.55f),
            orb.colour.copy(alpha = orb.strength * 0.25f),
            orb.colour.lighten(0.25f).copy(alpha = orb.strength * 0.95f),
        ),
        start = Offset(orb.centre.x - r, orb.centre.y - r),
        end = Offset(orb.centre.x + r, orb.centre.y + r),
    ), style = Stroke(width = r * 0.13f))
    // Specular dot — solid bright blob so the orb reads lit at a glance.
    drawCircle(Color.White.copy(alpha = orb.strength * 0.62f), 0.15f * r, hi)
}

/** Slow per-orb drift: two harmonics, phased by the orb's index. */
private fun drift(time: Float, i: Int, r: Float): Offset {
    // The 1.7-per-index phase matches the breath and the blob outline. The horizontal sway is ±3%
    // of r, and the vertical bob is ±3.4% at twice the rate.
    val p = i * 1.7f
    return Offset(sin(time + p) * r * 0.03f, cos(2f * time + 1.3f * p) * r * 0.034f)
}

/** Organic blob outline for the painted fallback. Two sine harmonics perturb the
 *  radius so it doesn't repeat visibly at this size. */
private fun blobPath(centre: Offset, r: Float, time: Float, phase: Float): Path {
    // Eight control points are used. The two harmonics keep each point's radius within 1 ± 3.8%.
    val N = 8
    val pts = List(N) { k ->
        val a = (2.0 * PI * k / N).toFloat()
        val w = sin(time + phase + k * 2.1f) * 0.022f + 1f +
                sin(2f * time + 1.4f * phase + k * 3.7f) * 0.016f
        Offset(centre.x + r * w * cos(a), centre.y + r * w * sin(a))
    }

    fun mid(a: Offset, b: Offset) = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)

    val path = Path()
    // Smooth closed spline: move to midpoint of last→first, quad through each pt
    // toward the next midpoint. Reads as a soft blob, not a faceted polygon.
    val start = mid(pts[N - 1], pts[0])
    // The path starts at the midpoint between the last and first points. Each quad then curves
    // through a point to the next midpoint, so the closed outline has no corners.
    path.moveTo(start.x, start.y)
    for (k in 0 until N) {
        val next = mid(pts[k], pts[(k + 1) % N])
        path.quadraticBezierTo(pts[k].x, pts[k].y, next.x, next.y)
    }
    path.close()
    return path
}

/**
 * This mixes each channel toward white and keeps alpha. For example, red 0.2 lightened by 0.5
 * becomes 0.6. An amount of 0 leaves the colour unchanged, and 1 gives white.
 */
private fun Color.lighten(amount: Float) = Color(
    red + (1f - red) * amount, green + (1f - green) * amount,
    blue + (1f - blue) * amount, alpha,
)

private fun Color.darken(amount: Float) = Color(
    red * (1f - amount), green * (1f - amount), blue * (1f - amount), alpha,
)

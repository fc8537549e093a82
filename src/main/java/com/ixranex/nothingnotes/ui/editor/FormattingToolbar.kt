/*
 * Draws a floating editor toolbar in which a round orb, when tapped, fans out tool buttons along
 * fixed offsets and pulls them back when tapped again. FormattingToolbar keeps two saved flags,
 * expanded and which tool set is showing, and builds either the text formatting set or the drawing
 * set from the rich text state and the drawing callbacks. One spring-driven progress value from 0
 * to 1 drives every piece. MetaballLayer paints blurred, thresholded blobs, so the buttons look
 * like they bud off the orb. ToolHit places a clickable icon over each blob using the same timing
 * maths. MainOrbIcon draws the toggle.
 */
package com.ixranex.nothingnotes.ui.editor

import android.graphics.ColorMatrixColorFilter
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Colorize
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ui.components.PrimaryAction
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.DrawingTool
import kotlin.math.abs

/**
 * Button size in dp, kept as an Int so it can be mixed with FabSize in integer arithmetic before
 * converting to dp.
 */
private const val ItemSize = 44
/**
 * Orb size in whole dp, taken from PrimaryAction.size; any fractional dp is truncated by toInt.
 */
private val FabSize = PrimaryAction.size.value.toInt()

/** Fan layout: tools arc up from the orb. */
private val ClusterOffsets = listOf(
    DpOffset((-44).dp, (-58).dp),
    DpOffset((-104).dp, (-92).dp),
    DpOffset((-50).dp, (-132).dp),
    DpOffset((-126).dp, (-160).dp),
    DpOffset((-58).dp, (-198).dp),
    DpOffset(4.dp, (-168).dp),
    DpOffset((-132).dp, (-34).dp),
    DpOffset((-156).dp, (-108).dp)
)

/**
 * A list with more than eight tools would place every extra tool on the last offset, stacking them
 * on one spot.
 */
private fun offsetFor(index: Int): DpOffset =
    if (index in ClusterOffsets.indices) ClusterOffsets[index] else ClusterOffsets.last()

/** Picks the icon that reads as each drawing tool. */
private fun DrawingTool.icon(): ImageVector = when (this) {
    DrawingTool.PEN -> Icons.Outlined.Draw
    DrawingTool.PENCIL -> Icons.Outlined.Create
    DrawingTool.HIGHLIGHTER -> Icons.Outlined.Brush
}

/**
 * Floating formatting toolbar: an orb that fans out into the formatting tools.
 * Pens flips the fan to the drawing tools, with Back returning to the
 * formatting tools.
 *
 * Selecting a drawing tool arms it; the Colour item opens the colour picker.
 * Tapping the already-selected tool turns drawing off.
 */
@Composable
fun FormattingToolbar(
    state: RichTextState,
    drawingEnabled: Boolean,
    drawingTool: DrawingTool,
    onDrawingToolChange: (DrawingTool) -> Unit,
    onUndoStroke: () -> Unit,
    onPickColour: () -> Unit,
    hasDrawing: Boolean,
    onToggleDrawing: () -> Unit,
    onClearDrawing: () -> Unit,
    onAiClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the open state and the chosen tool set across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var drawingTools by rememberSaveable { mutableStateOf(false) }
    // Writing state during composition resets the set whenever the toolbar is collapsed, so
    // reopening always shows the formatting tools first.
    if (!expanded && drawingTools) drawingTools = false

    // The active flags below describe the style at the current selection or cursor, so the buttons
    // show what is applied there.
    val span = state.currentSpanStyle
    // A missing weight counts as Normal (400), so only weights of SemiBold (600) or heavier light
    // the Bold button.
    val isBold = (span.fontWeight ?: FontWeight.Normal).weight >= FontWeight.SemiBold.weight
    val isItalic = span.fontStyle == FontStyle.Italic
    val isUnderline = span.textDecoration?.contains(TextDecoration.Underline) == true
    val isBullet = state.isUnorderedList
    val isNumbered = state.isOrderedList
    // Heading is detected only by an exact match on font size, so text with the bold weight but
    // another size does not count as a heading.
    val isHeading = span.fontSize == HeadingSize

    // The drawing set holds one button per DrawingTool, then Colour, then Undo and Clear when a
    // drawing exists, then Back. That is seven items with a drawing and five without, all within
    // the eight offsets.
    val drawingSet = DrawingTool.entries.map { draw ->
        ToolSpec(draw.icon(), draw.label, drawingEnabled && drawingTool == draw) {
            when {
                // Tapping the tool that is already armed only switches drawing off. The selected
                // tool is left unchanged.
                drawingEnabled && drawingTool == draw -> onToggleDrawing()
                else -> {
                    // The tool is set before drawing is switched on, so drawing never starts with
                    // the previously selected tool.
                    onDrawingToolChange(draw)
                    if (!drawingEnabled) onToggleDrawing()
                }
            }
        }
    } + ToolSpec(Icons.Outlined.Colorize, "Colour", false) { onPickColour() }
        .let { colour ->
            if (hasDrawing) {
                // `.let` binds to the Colour spec before the `+`, so this list is appended after
                // the per-tool buttons.
                listOf(colour,
                    ToolSpec(Icons.AutoMirrored.Outlined.Undo, "Undo mark", false) { onUndoStroke() },
                    ToolSpec(Icons.Outlined.Delete, "Clear all", false) { onClearDrawing() }
                )
            } else listOf(colour)
        } + ToolSpec(Icons.AutoMirrored.Outlined.ArrowBack, "Back", false) { drawingTools = false }

    // The formatting set has eight entries, one for each offset in ClusterOffsets.
    val formattingSet = listOf(
        ToolSpec(Icons.Outlined.Title, "Heading", isHeading) {
            // Heading sets both size and bold, so it is added or removed explicitly rather than
            // toggled as one field.
            if (isHeading) state.removeSpanStyle(SpanStyle(fontSize = HeadingSize, fontWeight = FontWeight.Bold))
            else state.addSpanStyle(SpanStyle(fontSize = HeadingSize, fontWeight = FontWeight.Bold))
        },
        ToolSpec(Icons.Outlined.FormatBold, "Bold", isBold) { state.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)) },
        ToolSpec(Icons.Outlined.FormatItalic, "Italic", isItalic) { state.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)) },
        ToolSpec(Icons.Outlined.FormatUnderlined, "Underline", isUnderline) {
            state.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.Underline))
        },
        ToolSpec(Icons.AutoMirrored.Outlined.FormatListBulleted, "Bullets", isBullet) { state.toggleUnorderedList() },
        ToolSpec(Icons.Outlined.FormatListNumbered, "Numbered", isNumbered) { state.toggleOrderedList() },
        ToolSpec(Icons.Outlined.AutoAwesome, "Text tools", false) {
            // The toolbar collapses before the callback runs, so whatever onAiClick opens is not
            // covered by the fan.
            expanded = false
            onAiClick()
        },
        ToolSpec(Icons.Outlined.Edit, "Pens", drawingEnabled || drawingTools) { drawingTools = true }
    )
    // Swapping the list makes the same blobs and hit boxes move to the new set without restarting
    // the progress animation.
    val tools = if (drawingTools) drawingSet else formattingSet
    // The spring uses damping 0.55 and stiffness 220. That is underdamped, so progress can briefly
    // pass 1 or drop below 0, and each consumer clamps its local value.
    val progress by animateFloatAsState(if (expanded) 1f else 0f, spring(0.55f, 220f), label = "tb-progress")

    // The offsets reach 156 dp left and 198 dp up from the bottom-end corner, so this fixed 220 by
    // 260 box keeps the whole fan inside its bounds.
    Box(modifier = modifier.width(220.dp).height(260.dp), contentAlignment = Alignment.TopStart) {
        // Goo layer: one merge surface for the whole cluster, blurred and
        // re-thresholded so the blobs belonging to the toolbar fuse.
        MetaballLayer(progress, tools)

        // Hit boxes are drawn after the goo layer, so the icons sit on top of the blobs and take
        // the taps.
        tools.forEachIndexed { index, spec ->
            ToolHit(spec, index, tools.size, progress, offsetFor(index))
        }
        // The orb is drawn last and pinned to BottomEnd, the same anchor every tool offset is
        // measured from.
        MainOrbIcon(expanded, { expanded = !expanded }, Modifier.align(Alignment.BottomEnd))
    }
}

/**
 * Draws toolbar blobs through a blur + alpha-threshold so metaballs within
 * threshold distance merge into one shape.
 */
@Composable
private fun BoxScope.MetaballLayer(progress: Float, tools: List<ToolSpec>) {
    val accent = LocalLiquid.current.accent
    Box(
        Modifier
            .matchParentSize()
            .graphicsLayer {
                // Offscreen compositing renders all the blobs into one buffer first, so the blur
                // and threshold act on their combined shape.
                compositingStrategy = CompositingStrategy.Offscreen
                // Below API 31 no effect is set, and the blobs show as plain overlapping circles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) renderEffect = metaballEffect()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Each tool waits up to 0.35 of the progress before it starts, and then has the remaining
        // 0.65 to travel.
        val stagger = 0.35f
        // Per-tool blobs, travelling out with the same eased curve as hits.
        tools.forEachIndexed { index, _ ->
            val span = 1f - stagger
            // With eight tools, index 7 waits 0.35. The coerceAtLeast keeps a single-tool list
            // from dividing by zero.
            val delay = stagger * (index.toFloat() / (tools.size - 1).coerceAtLeast(1))
            val local = ((progress - delay) / span.coerceAtLeast(0.001f)).coerceIn(0f, 1f)
            // This is a smoothstep curve. For example, at progress 0.5, tool 7 gets local (0.5 −
            // 0.35) / 0.65 ≈ 0.23 and eased ≈ 0.13.
            val eased = local * local * (3f - 2f * local)
            // Past local 0.7 a small extra is added, so at local 1 the position factor is 1.054
            // and the blob rests slightly beyond its offset.
            val settle = if (local > 0.7f) (local - 0.7f) * 0.18f else 0f
            val p = eased + settle
            val dx = offsetFor(index).x * p
            val dy = offsetFor(index).y * p
            // Blobs swell by up to 22% at local 0.5 and return to normal size at both ends, which
            // helps them stay fused to the orb mid-flight.
            val bulge = 1f + 0.22f * (1f - abs(local - 0.5f) * 2f).coerceIn(0f, 1f)
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(
                        x = ((ItemSize - FabSize) / 2).dp + dx,
                        y = ((ItemSize - FabSize) / 2).dp + dy
                    )
                    .size((ItemSize * bulge).dp)
                    .background(accent, CircleShape)
            )
        }
        // Orb blob, stretching upward as the cluster opens.
        val neckGrow = 1f + 0.18f * progress
        // Height grows to 1.18 times FabSize when fully open. Because the blob is pinned to
        // BottomEnd, it stretches upward toward the fan.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(FabSize.dp, (FabSize * neckGrow).dp)
                .background(accent, CircleShape)
        )
    }
}

/**
 * The caller checks the SDK level before calling this function, because these platform
 * RenderEffect factories exist only from API 31.
 */
@RequiresApi(Build.VERSION_CODES.S)
private fun metaballEffect(): RenderEffect {
    // A 28 px blur in both axes softens the blob edges. DECAL treats everything outside the layer
    // as transparent.
    val blur = android.graphics.RenderEffect.createBlurEffect(28f, 28f, Shader.TileMode.DECAL)
    // Alpha is multiplied by 22 and reduced by 1785 on the 0–255 scale. Blurred alpha below about
    // 81 vanishes, and alpha above about 93 becomes fully opaque, which leaves hard-edged merged
    // shapes.
    val threshold = ColorMatrixColorFilter(
        floatArrayOf(
            1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 22f, -1785f
        )
    )
    // The colour filter takes the blur as its input, so thresholding happens after blurring.
    return android.graphics.RenderEffect.createColorFilterEffect(threshold, blur).asComposeRenderEffect()
}

@Composable
private fun BoxScope.ToolHit(spec: ToolSpec, index: Int, count: Int, progress: Float, target: DpOffset) {
    // This timing maths must stay identical to MetaballLayer, or the icons will drift off their
    // blobs.
    val stagger = 0.35f
    val span = 1f - stagger
    val delay = stagger * (index.toFloat() / (count - 1).coerceAtLeast(1))
    val local = ((progress - delay) / span.coerceAtLeast(0.001f)).coerceIn(0f, 1f)
    val eased = local * local * (3f - 2f * local)
    val settle = if (local > 0.7f) (local - 0.7f) * 0.18f else 0f
    val p = eased + settle
    val dx = target.x * p
    val dy = target.y * p
    // Icons fade in between local 0.55 and 0.9, so they appear only once the blob has mostly
    // arrived.
    val iconAlpha = ((local - 0.55f) / 0.35f).coerceIn(0f, 1f)

    // Active items get a translucent white icon.
    val liquid = LocalLiquid.current
    // Active tools get a half-transparent white tint. Other tools use the theme's onAccent colour.
    val targetTint = if (spec.active) Color.White.copy(alpha = 0.5f) else liquid.onAccent
    val tint by animateColorAsState(
        targetTint,
        spring(stiffness = 400f),
        label = "icon-color"
    )
    Box(
        Modifier
            .align(Alignment.BottomEnd)
            .offset(
                x = ((ItemSize - FabSize) / 2).dp + dx,
                y = ((ItemSize - FabSize) / 2).dp + dy
            )
            .size(ItemSize.dp)
            .clickable(enabled = local > 0.6f, onClick = spec.onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.graphicsLayer { alpha = iconAlpha }) {
            Icon(spec.icon, spec.label, Modifier.size(20.dp), tint = tint)
        }
    }
}

/** Toggle orb: a close icon that rotates as the toolbar opens and closes. */
@Composable
private fun MainOrbIcon(expanded: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The orb's rotation moves from 0 to 45 degrees with a stiffer spring than the fan.
    val rotation by animateFloatAsState(
        if (expanded) 45f else 0f,
        spring(0.55f, 320f),
        label = "orb-rot"
    )
    // Theme changes to onAccent fade over 220 ms instead of snapping.
    val fg by animateColorAsState(
        LocalLiquid.current.onAccent,
        tween(220),
        label = "orb-fg"
    )
    Box(
        modifier
            .size(FabSize.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is drawn at rotation − 45. When closed, the Close cross is turned −45 degrees
        // and looks like a plus. When open, it stands upright as an X.
        Icon(
            Icons.Outlined.Close,
            contentDescription = if (expanded) "Close toolbar" else "Open toolbar",
            modifier = Modifier.size(24.dp).rotate(rotation - 45f),
            tint = fg
        )
    }
}

/**
 * One shared size is used both to apply the heading style and to detect it. Changing it leaves
 * existing headings at the old size, and they will no longer be recognised as headings.
 */
internal val HeadingSize = 22.sp

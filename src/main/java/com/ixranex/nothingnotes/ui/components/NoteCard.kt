/*
 * Renders a tappable summary card for a note, deriving a whitespace-collapsed preview, up to three
 * tags, an image/checklist/text classification and a word count from the note's HTML content. One
 * MutableInteractionSource is shared by the clickable, the ripple modifier and GlassSurface, and
 * its pressed state drives both the press-scale spring and the accent glow. A change to the note's
 * pinned flag after the first composition plays a short bounce that multiplies into the same
 * scale. The card shape comes from an explicit override, then LocalNoteCardShape, then a
 * content-based default, and small pill composables draw the type badge and a word-count chip.
 */
package com.ixranex.nothingnotes.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.LocalReduceMotion
import com.ixranex.nothingnotes.util.htmlToPlain
import com.ixranex.nothingnotes.util.parallax
import java.text.SimpleDateFormat
import java.util.Locale

/** Card shape supplied by the surrounding layout; null means use the content-based default. */
val LocalNoteCardShape = compositionLocalOf<Shape?> { null }

@Composable
fun NoteCard(
    note: Note,
    folderName: String?,
    folder: Folder? = null,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingContent: @Composable (() -> Unit)? = null,
    /** Optional explicit shape; takes precedence over LocalNoteCardShape. */
    shapeOverride: Shape? = null
) {
    // The HTML is converted to plain text, runs of whitespace become single spaces, then the first
    // 120 characters are kept before trimming, so a leading space still uses one of the 120; "
    // Hi\n\nthere" becomes " Hi there" and then "Hi there".
    val preview = htmlToPlain(note.content).replace(Regex("\\s+"), " ").take(120).trim()
    // Tags are stored as one comma-separated string; blank entries are dropped before the limit,
    // so "a, ,b,,c,d" yields a, b, c.
    val tagList = note.tags.split(",").map { it.trim() }.filter { it.isNotBlank() }.take(3)
    // Detection is a plain substring test on the raw HTML, not a parse.
    val hasImage = note.content.contains("<img", ignoreCase = true)
    // Any one of three markers counts as a checklist; the bracket forms catch plain-text style
    // checkboxes.
    val hasChecklist = note.content.contains("checkbox", ignoreCase = true) ||
        note.content.contains("[ ]") ||
        note.content.contains("[x]", ignoreCase = true)
    // Word count — regex split on the plain-text version. Computed
    // once per content change thanks to the remember key.
    val wordCount = remember(note.content) {
        // Splitting an empty string yields one empty element, which the isNotBlank filter drops,
        // so empty content counts as 0 words.
        val plain = htmlToPlain(note.content).trim()
        plain.split(Regex("\\s+")).count { it.isNotBlank() }
    }
    // An image wins over a checklist, so a note with both is labelled IMAGE; the icon and default
    // shape below use the same order.
    val contentTypeLabel = when {
        hasImage -> "IMAGE"
        hasChecklist -> "CHECK"
        else -> "TEXT"
    }
    val contentTypeIcon = when {
        hasImage -> Icons.Outlined.Image
        hasChecklist -> Icons.Outlined.CheckBox
        else -> Icons.Outlined.Description
    }
    // Remembered without keys, so the locale is read once and kept for the life of this card.
    val dateFmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()) }
    val haptic = LocalHapticBus.current
    val liquid = LocalLiquid.current
    // A folder colour of 0 counts as unset and falls back to the theme accent.
    val accentColor = if (folder != null && folder.color != 0) Color(folder.color)
                      else liquid.accent

    // Shared press state — single source of truth for scale + glow
    val interactionSource = remember { MutableInteractionSource() }
    // Because the clickable, ripple and GlassSurface all use this source, one press drives every
    // visual response together.
    val isPressed by interactionSource.collectIsPressedAsState()

    val reduceMotion = LocalReduceMotion.current
    // Press spring; reduce-motion falls back to the default spring
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.95f else 1f,
        animationSpec = if (reduceMotion)
            spring()
        else
            spring(dampingRatio = 0.45f, stiffness = 1500f),
        label = "card-press"
    )

    // Subtle glow bloom
    val glowAlpha by animateFloatAsState(
        targetValue = if (isPressed) 0.18f else 0f,
        label = "card-glow"
    )

    // Pin pulse — when the pinned state changes, briefly bounce to 1.06× and
    // settle. Animatable so it can be triggered from a side effect without
    // re-running the press-spring.
    val pinPulse = remember { Animatable(1f) }
    // Kept in remember so it survives recomposition; only the very first run of the effect below
    // sees true.
    var firstComposition by remember { mutableStateOf(true) }
    // The effect also runs on entering composition with the initial pinned value, which is why the
    // flag check is needed to avoid pulsing every card on screen.
    LaunchedEffect(note.pinned) {
        // Skip the pulse on first composition — only animate on actual toggle
        if (firstComposition) { firstComposition = false; return@LaunchedEffect }
        if (reduceMotion) return@LaunchedEffect
        // Changing the key cancels any running pulse and can leave the value mid-bounce, so it is
        // reset to 1 before starting again.
        pinPulse.snapTo(1f)
        pinPulse.animateTo(1.06f, spring(dampingRatio = 0.4f, stiffness = 1500f))
        pinPulse.animateTo(1f,    spring(dampingRatio = 0.5f, stiffness = 400f))
    }

    // Press and pin scales multiply: pressed during a pulse peak gives 0.95 × 1.06 ≈ 1.007.
    Box(
        modifier = modifier
            .parallax(0.35f)
            .fillMaxWidth()
            .scale(pressScale * pinPulse.value),
        contentAlignment = Alignment.TopStart
    ) {
        // Accent bloom behind card
        if (glowAlpha > 0f) {
            // Only composed while the glow is non-zero, so after release it fades back to 0 and is
            // then removed from the tree.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(2.dp)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(accentColor.copy(alpha = glowAlpha), Color.Transparent)
                        ),
                        shape = RoundedCornerShape(22.dp)
                    )
            )
        }

        // indication is null, so the clickable draws no default indication; haptic feedback fires
        // before the caller's callback.
        val cardMod = Modifier
            .fillMaxWidth()
            .screenRipple(interactionSource)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { haptic.tap(); onClick() },
                onLongClick = { haptic.longPress(); onLongClick() }
            )
        // Surface shape selection: explicit override, then the
        // LocalNoteCardShape provided by the layout, then a default based on
        // the content type (asymmetric corners for image notes, 12dp for
        // checklists, 18dp for plain text).
        val baseShape: Shape =
            shapeOverride
                ?: LocalNoteCardShape.current
                ?: when {
                    hasImage     -> RoundedCornerShape(topStart = 24.dp, topEnd = 12.dp, bottomEnd = 24.dp, bottomStart = 12.dp)
                    hasChecklist -> RoundedCornerShape(12.dp)
                    else         -> RoundedCornerShape(18.dp)
                }

        // The same interactionSource is handed to the surface so it reacts to the same press.
        GlassSurface(
            modifier = cardMod,
            shape = baseShape,
            false,
            interactionSource = interactionSource
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ContentTypeBadge(label = contentTypeLabel, icon = contentTypeIcon, color = accentColor)
                    folderName?.let { Text(text = it) }
                    trailingContent?.invoke()
                }
                Text(text = preview)
                Row {
                    tagList.forEach { Text(text = it) }
                }
                // The footer joins the word count and the update time, formatted as day,
                // abbreviated month and 24-hour time.
                Text(text = "$wordCount words · ${dateFmt.format(note.updatedAt)}")
            }
        }
    }
}

@Composable
private fun ContentTypeBadge(
    label: String,
    icon: ImageVector,
    color: Color
) {
    // A 50 percent corner radius gives fully rounded ends; the fill uses the colour at 12% alpha
    // and the border at 32%.
    Surface(
        shape = RoundedCornerShape(percent = 50),
        color = color.copy(alpha = 0.12f),
        contentColor = color,
        border = BorderStroke(1.dp, color.copy(alpha = 0.32f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // No content description, since the label text next to the icon already names the
            // type.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp)
            )
            Text(
                text = label,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Word-count chip. Hidden when words <= 0.
 */
@Composable
private fun WordCountChip(
    words: Int,
    color: Color
) {
    // Returning before any Surface is emitted means zero or negative counts take up no layout
    // space at all.
    if (words <= 0) return
    Surface(
        shape = RoundedCornerShape(percent = 50),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        contentColor = color,
        border = BorderStroke(1.dp, color.copy(alpha = 0.22f))
    ) {
        // The count is shown with a one-letter suffix, so 250 renders as "250 w".
        Text(
            text = "$words w",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

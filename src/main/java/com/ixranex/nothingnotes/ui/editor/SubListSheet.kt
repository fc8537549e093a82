/*
 * Shows one sub-list as a card over a dimming scrim and reports every edit back as a whole new
 * plain-text item string. The list's plain lines are wrapped into paragraph HTML so the Checklist
 * helper can parse them. Edits are applied to a fresh wrap of list.items, then unwrapped before
 * reaching onItemsChange, so the caller only ever sees plain text. A single spring value, appear,
 * drives the scrim darkness and the card's scale and fade together. Each row only forwards toggle
 * and move requests; the sheet decides which moves are allowed.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.ui.theme.LocalTextScale
import com.ixranex.nothingnotes.util.Checklist
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.htmlToPlain
import com.ixranex.nothingnotes.util.parallax

/**
 * The expanded view of a focused sub-list orb: its label, optional title, progress tally,
 * the checkable items and the dissolve / close actions.
 */
@Composable
fun SubListSheet(
    list: SubList,
    onItemsChange: (String) -> Unit,
    onDissolve: () -> Unit,
    onDismiss: () -> Unit,
) {
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    // The colour number wraps around the palette by modulo, so with five colours a colour of 7
    // picks index 2.
    val accent = ORB_COLOURS[list.colour % ORB_COLOURS.size]
    // Progress is counted from the same checklist model the rows render so the tally and the
    // displayed items can never disagree.
    val items = remember(list.items) { Checklist.items(wrap(list.items)) }
    // The tally is recomputed on every recomposition from the remembered items, so it follows each
    // new list.items string the caller passes back.
    val doneCount = items.count { it.done }

    // Springs from 0 to 1 as the sheet opens.
    var shown by remember { mutableStateOf(false) }
    // The effect runs once, after the first composition, so the animation starts from 0 instead of
    // the sheet appearing already at full size.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio below 1 lets the value overshoot 1 briefly, which gives the card a small
    // bounce past full scale before settling.
    val appear by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.62f),
        label = "orbOpen",
    )

    // This outer box is the scrim: a tap anywhere outside the card dismisses, with no ripple, and
    // its darkness scales with appear, e.g. 0.5 × 0.42 = 0.21 alpha halfway through.
    Box(
        Modifier.fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            .background(Color.Black.copy(alpha = appear * 0.42f)),
        contentAlignment = Alignment.Center,
    ) {
        // Scale runs from 0.86 at appear 0 to 1.0 at appear 1 (0.14 + 0.86), so the card grows in
        // from 86% while fading in.
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                .graphicsLayer { scaleX = appear * 0.14f + 0.86f; scaleY = appear * 0.14f + 0.86f; alpha = appear }
                .parallax(1.5f)
                .clip(RoundedCornerShape(28.dp))
                // A tap on the card itself stays here instead of reaching the scrim.
                .pointerInput(Unit) { detectTapGestures { } }
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.97f))
                .border(1.dp, Brush.linearGradient(listOf(
                    accent.copy(alpha = 0.42f), Color.White.copy(alpha = 0.05f), accent.copy(alpha = 0.20f),
                )), RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(Modifier.padding(18.dp)) {
                // Header: orb + label / count + actions.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(28.dp).clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
                        // The short label is drawn inside the orb, white on the accent colour.
                        Text(list.label, color = Color.White, style = MaterialTheme.typography.labelLarge)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // The user's own heading, if they named it — shown above the tally.
                        if (list.title.isNotBlank()) {
                            Text(
                                list.title,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Reads, for example, "2 / 5 DONE" when two of five parsed items are
                        // checked.
                        Text(
                            "$doneCount / ${items.size} DONE",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // The warning haptic fires before onDissolve, so it plays even if the caller
                    // removes the sheet in response.
                    IconButton(onClick = { haptics.warning(); onDissolve() }) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Expand into note")
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Outlined.Close, contentDescription = "Close")
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The height cap makes long lists scroll inside the card instead of pushing it
                // past the screen.
                LazyColumn(
                    Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are list positions, and items[item.index ± 1] relies on each index
                    // matching its position in items. Moves are only offered between neighbours of
                    // equal priority. With priorities [1, 1, 2], the second item can move up but
                    // not down, and the third cannot move up. Both callbacks work on a fresh wrap
                    // of list.items rather than on the remembered items, then unwrap the result.
                    items(items, key = { it.index }) { item ->
                        SubListRow(
                            item = item,
                            colour = accent,
                            canMoveUp = item.index > 0 && items[item.index - 1].priority == item.priority,
                            canMoveDown = item.index < items.lastIndex && items[item.index + 1].priority == item.priority,
                            onToggle = {
                                haptics.tick()
                                onItemsChange(unwrap(Checklist.setDone(wrap(list.items), item.index, !item.done)))
                            },
                            onMove = { delta ->
                                onItemsChange(
                                    unwrap(Checklist.move(wrap(list.items), item.index, delta)),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one item as a glass card whose whole surface toggles done, with up and down arrows that
 * pass −1 or +1 back to the sheet. The arrow buttons handle their own clicks, so pressing one
 * moves the item without toggling it.
 */
@Composable
private fun SubListRow(
    item: Checklist.Item,
    colour: Color,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggle: () -> Unit,
    onMove: (Int) -> Unit,
) {
    // One interaction source is shared by GlassSurface and the row's clickable, so a press
    // anywhere on the row reaches the surface, which receives it as its interactionSource.
    val interaction = remember { MutableInteractionSource() }
    GlassSurface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(14.dp),
        interactionSource = interaction,
    ) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box is drawn in the accent colour with a white check when done, and in
            // surfaceVariant when not.
            Box(
                Modifier.size(20.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (item.done) colour else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (item.done) Icon(Icons.Outlined.Check, null, Modifier.size(13.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            // The body size is multiplied by the app text scale, e.g. a 14 sp body at scale 1.2
            // renders at 16.8 sp.
            Text(
                item.text,
                Modifier.weight(1f),
                color = if (item.done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize * LocalTextScale.current,
                ),
                textDecoration = if (item.done) TextDecoration.LineThrough else null,
            )
            // A disabled arrow stays in place with its tint dimmed to 30% alpha, so the row layout
            // does not shift between items.
            IconButton(
                onClick = { onMove(-1) },
                enabled = canMoveUp,
                modifier = Modifier.size(30.dp),
            ) {
                Icon(
                    Icons.Outlined.KeyboardArrowUp,
                    contentDescription = "Move up",
                    tint = if (canMoveUp) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                )
            }
            IconButton(
                onClick = { onMove(1) },
                enabled = canMoveDown,
                modifier = Modifier.size(30.dp),
            ) {
                Icon(
                    Icons.Outlined.KeyboardArrowDown,
                    contentDescription = "Move down",
                    tint = if (canMoveDown) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                )
            }
        }
    }
}

// Turns plain lines into one escaped paragraph each; blank lines become empty paragraphs.
internal fun wrap(items: String): String =
    items.lines().joinToString("") { if (it.isBlank()) "<p><br></p>" else "<p>${escapeHtml(it)}</p>" }

/**
 * Reverses wrap by handing Checklist's HTML result to htmlToPlain. For reference, wrap turns
 * "Apples\n\nPears" into "<p>Apples</p><p><br></p><p>Pears</p>", so a blank line still becomes its
 * own paragraph.
 */
internal fun unwrap(html: String): String = htmlToPlain(html)

/*
 * Renders a checklist editor where the html string is the only persistent state: the plain text,
 * the item list and the text before and after the items are all recomputed from it whenever it
 * changes. Every edit asks a `Checklist` function for a new html string and hands it to
 * `onHtmlChange`, and the new html then flows back in as the parameter. Row text and surrounding
 * text keep local drafts that are written back only on focus loss or ⏎, so typing never triggers a
 * round trip through the html. A pinned bar at the bottom holds its own draft for new items and
 * commits it only when it is not blank.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.ui.theme.LocalTextScale
import com.ixranex.nothingnotes.util.Checklist
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.htmlToPlain

/**
 * The checklist body editor.
 *
 * Items and the text around them are a derived model of the body html; every edit writes
 * a new html back through [onHtmlChange]. An inline "add item" field is pinned to the
 * bottom and commits on ⏎.
 */
@Composable
fun ChecklistPane(
    html: String,
    onHtmlChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    // The chained `remember` keys mean an html change that leaves the plain text unchanged
    // produces an equal `plain`, so `items` and `surrounds` are not recomputed.
    val plain = remember(html) { htmlToPlain(html) }
    val items = remember(plain) { Checklist.itemsOf(plain) }
    val surrounds = remember(plain) { Checklist.surroundsOf(plain) }
    var draft by remember { mutableStateOf("") }
    // Counted on every recomposition from the derived items. For example, two ticked items out of
    // five read as "2 / 5 DONE".
    val done = items.count { it.done }

    Column(modifier.fillMaxSize()) {
        // Progress + bulk actions strip.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no items this reads "0 / 0 DONE", and the bulk action beside it is hidden.
            Text(
                "$done / ${items.size} DONE",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Without this guard, an empty list would satisfy 0 == 0 and offer "CLEAR ALL" with
            // nothing to clear.
            if (items.isNotEmpty()) {
                Text(
                    if (done == items.size) "CLEAR ALL" else "TICK ALL",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable {
                            haptics.medium()
                            // The flag is true unless every item is done. With 3 of 5 done it
                            // passes true, matching "TICK ALL". With 5 of 5 done it passes false,
                            // matching "CLEAR ALL".
                            onHtmlChange(Checklist.setAll(html, done != items.size))
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = liquid.accent,
                )
            }
        }

        // The list takes the remaining height between the progress strip and the pinned add bar.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The string keys "before" and "after" are a different type from the Int index keys,
            // so they cannot collide with any item's key.
            item(key = "before") {
                SurroundField(surrounds.before, "Add text before items…") {
                    // Only `before` is named here, and the committed text replaces it.
                    onHtmlChange(Checklist.setSurrounds(html, before = it))
                }
            }
            // Items are keyed by position, so removing or inserting an item moves later items onto
            // different keys. `ChecklistRow` handles this by keying its draft on both the index
            // and the text.
            items(items, key = { it.index }) { row ->
                ChecklistRow(
                    item = row,
                    onToggle = {
                        haptics.grab()
                        onHtmlChange(Checklist.toggle(html, row.index))
                    },
                    onTextChange = { onHtmlChange(Checklist.setText(html, row.index, it)) },
                    // ⏎ writes the row's text and the new item in one html change.
                    onSplit = { onHtmlChange(Checklist.add(Checklist.setText(html, row.index, it), row.index + 1, "")) },
                    onRemove = { onHtmlChange(Checklist.remove(html, row.index)) },
                )
            }
            // This field sits after every item row, and its commit passes only `after`.
            item(key = "after") {
                SurroundField(surrounds.after, "Add text after items…") {
                    onHtmlChange(Checklist.setSurrounds(html, after = it))
                }
            }
        }

        // Pinned inline "Add an item…" bar.
        GlassSurface(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
                // It floats over the list.
                .shadow(8.dp, RoundedCornerShape(50)),
            shape = RoundedCornerShape(50),
        ) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    // The placeholder shows only for a truly empty draft. Whitespace hides it even
                    // though the add button stays hidden.
                    if (draft.isEmpty()) {
                        Text(
                            "Add an item…",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The draft lives only in this composable and is never written to html until
                    // it is committed.
                    BasicTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium
                            .copy(color = MaterialTheme.colorScheme.onSurface),
                        cursorBrush = SolidColor(liquid.accent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (draft.isNotBlank()) {
                                    // Blank drafts such as "   " are ignored, so pressing Done on
                                    // them neither adds an item nor clears the field.
                                    haptics.release()
                                    onHtmlChange(Checklist.addItem(html, draft))
                                    // Clearing the draft after the commit restores the placeholder
                                    // for the next item.
                                    draft = ""
                                }
                            },
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The button path matches the Done path: it appears only for non-blank text, adds
                // the draft, then clears it.
                if (draft.isNotBlank()) {
                    IconButton(onClick = {
                        haptics.release()
                        onHtmlChange(Checklist.addItem(html, draft))
                        draft = ""
                    }) {
                        Icon(Icons.Outlined.Add, contentDescription = null, tint = liquid.accent)
                    }
                }
            }
        }
    }
}

/**
 * A single checklist item card. Owns a local draft that commits only on focus-loss / ⏎,
 * so per-keystroke html round-trips can never steal the caret out of the BasicTextField.
 */
@Composable
private fun ChecklistRow(
    item: Checklist.Item,
    onToggle: () -> Unit,
    onTextChange: (String) -> Unit,
    onSplit: (String) -> Unit,
    onRemove: () -> Unit,
) {
    val liquid = LocalLiquid.current
    // One interaction source is passed to the `GlassSurface` and to both clickable modifiers, so
    // presses on the row and on the box report to the same source.
    val interaction = remember { MutableInteractionSource() }
    // The draft resets whenever the item's index or its html text changes. A toggle leaves the
    // text alone, so an uncommitted draft survives it. A commit that rewrites this item's text
    // reloads the draft from the new html.
    var draft by remember(item.index, item.text) { mutableStateOf(item.text) }
    GlassSurface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        interactionSource = interaction,
    ) {
        // Tapping anywhere on the row outside the text field and the remove button toggles the
        // item, with no ripple because indication is null.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check box: accent fill with an on-accent check when done.
            Box(
                Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
                    .background(if (item.done) liquid.accent else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // The tick icon appears only for done items and pairs with the accent fill set
                // above.
                if (item.done) {
                    Icon(
                        Icons.Outlined.Check, contentDescription = null,
                        modifier = Modifier.size(15.dp), tint = liquid.onAccent,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // A commit happens in two ways. Leaving the field calls `onTextChange` only if the
            // draft differs from the html text. Pressing ⏎ hands the draft to `onSplit`, which
            // writes it and inserts an empty item after it in one change. Done items are dimmed,
            // struck through and scaled by the user's text size.
            BasicTextField(
                value = draft,
                onValueChange = { draft = it },  // local only — no html round-trip per key
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = if (item.done) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize * LocalTextScale.current,
                    textDecoration = if (item.done) TextDecoration.LineThrough else null,
                ),
                cursorBrush = SolidColor(liquid.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { onSplit(draft) }),
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { if (!it.isFocused && draft != item.text) onTextChange(draft) },
            )
            // Removal goes through html by index and does not read the local draft.
            IconButton(onClick = onRemove, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Outlined.Close, contentDescription = null)
            }
        }
    }
}

/** "Add text before/after items…" — a quiet in-place field that commits on focus-loss. */
@Composable
private fun SurroundField(value: String, placeholder: String, onChange: (String) -> Unit) {
    val liquid = LocalLiquid.current
    // Keyed on `value`, so a new committed value from html replaces any local draft.
    var draft by remember(value) { mutableStateOf(value) }
    BasicTextField(
        value = draft,
        onValueChange = { draft = it },
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = MaterialTheme.typography.bodyMedium.fontSize * LocalTextScale.current,
        ),
        cursorBrush = SolidColor(liquid.accent),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { if (!it.isFocused && draft != value) onChange(draft) },
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 6.dp, vertical = 8.dp)) {
                // The placeholder is at half alpha, and only an empty draft shows it.
                if (draft.isEmpty()) {
                    Text(
                        placeholder,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    )
                }
                // Drawing the inner field after the placeholder layers it on top inside the same
                // padded `Box`.
                inner()
            }
        },
    )
}

/*
 * Draws two scrolling chip rows for the note editor: the open note's outgoing [[link]] targets and
 * the notes that link back to it. Both draw nothing for an empty list, share 20dp side padding and
 * 8dp chip spacing, and on tap fire a haptic tap before passing the chosen Note to the caller's
 * onOpen.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus

/**
 * `[[link]]` chips for the open note. Tapping a chip opens the note it
 * points at.
 */
@Composable
internal fun LinkBar(
    links: List<Pair<String, Note>>,
    onOpen: (Note) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early adds no row to the layout, so an empty list also leaves the caller's
    // modifier unused.
    if (links.isEmpty()) return
    val haptics = LocalHapticBus.current
    // When LocalLiquid gives null, the chips get a null border.
    val liquid = LocalLiquid.current
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair holds the title shown inside brackets and the Note opened on tap. The chip
        // always has selected set to false, so it acts only as a button.
        items(links) { (title, target) ->
            FilterChip(
                selected = false,
                onClick = {
                    haptics.tap()
                    onOpen(target)
                },
                label = {
                    Text(
                        text = "[[$title]]",
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
                border = liquid?.keycapBorder,
            )
        }
    }
}

/** Notes that link to the open note; tapping one opens it. */
@Composable
internal fun BacklinkBar(
    notes: List<Note>,
    onOpen: (Note) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (notes.isEmpty()) return
    val haptics = LocalHapticBus.current
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The caption is the first item, so it scrolls with the chips. Its gap to the first chip
        // is 4dp of end padding plus the 8dp spacing.
        item {
            Text(
                text = "linked from",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(end = 4.dp),
            )
        }
        // A title that is blank or only whitespace shows as "untitled".
        items(notes) { note ->
            AssistChip(
                onClick = {
                    haptics.tap()
                    onOpen(note)
                },
                label = {
                    Text(
                        note.title.ifBlank { "untitled" },
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
            )
        }
    }
}

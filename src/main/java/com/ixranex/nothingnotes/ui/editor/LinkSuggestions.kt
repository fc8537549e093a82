package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus

/**
 * Finds an unclosed `[[` on the cursor's line before the cursor and returns the
 * typed query together with the matching notes.
 *
 * Titles are matched case-insensitively against the trimmed query; titles that
 * *start* with the query rank ahead of mere substring hits, and two notes sharing
 * a title both appear (trimmed to 6). Notes with a blank title are skipped.
 */
fun findLinkDraft(plain: String, cursor: Int, notes: List<Note>): LinkDraft? {
    // Fewer than two characters before the cursor cannot hold a `[[`, and a cursor past the end
    // would break the substring below.
    if (cursor <= 1 || cursor > plain.length) return null
    // Starting at cursor - 1 means a newline just before the cursor begins a new line; with no
    // newline, -1 + 1 gives 0.
    val lineStart = plain.lastIndexOf('\n', cursor - 1) + 1
    // The whole `[[` has to lie before the cursor.
    val open = plain.lastIndexOf("[[", cursor - 2)
    // Also rejects -1 (no `[[` at all), and any `[[` on an earlier line.
    if (open < lineStart) return null
    // For "see [[Bud" with cursor 9, open is 4 and the query is "Bud", brackets excluded.
    val query = plain.substring(open + 2, cursor)
    // A `]` or nested `[` before the cursor means the link is already closed.
    if ("]" in query || "[" in query) return null
    val needle = query.trim().lowercase()
    // An empty needle keeps every titled note and ranks all of them 0, since every string starts
    // with "". The sort is stable, so each group keeps its order from notes.
    val matches = notes
        .filter { it.title.isNotBlank() }
        .filter { needle.isEmpty() || it.title.lowercase().contains(needle) }
        .sortedBy { if (it.title.lowercase().startsWith(needle)) 0 else 1 }
        .take(6)
    return LinkDraft(open, query, matches)
}

@Composable
fun LinkSuggestions(
    draft: LinkDraft?,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here because composition locals cannot be read inside the click lambdas.
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    AnimatedVisibility(
        visible = draft != null,
        modifier = modifier,
        enter = fadeIn(tween(120)) + slideInVertically(tween(160)) { it / 3 },
        exit = fadeOut(tween(90)),
    ) {
        draft?.let { draft ->
            fun LazyListScope.rowContent() {
                items(draft.matches) { note ->
                    BasicText(
                        text = note.title,
                        modifier = Modifier
                            .clickable { haptics.tap(); onPick(note.title) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                // Offer a chip for the typed name when it isn't already an exact note title.
                val typedIsExistingNote =
                    draft.matches.any { it.title.equals(draft.query.trim(), ignoreCase = true) }
                // Compared with the trimmed query, matching how the chip text and the picked name
                // are built.
                if (draft.query.isNotBlank() && !typedIsExistingNote) {
                    item {
                        BasicText(
                            text = "+ ${draft.query.trim()}",
                            modifier = Modifier
                                .clickable { haptics.tap(); onPick(draft.query.trim()) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = { rowContent() },
            )
        }
    }
}

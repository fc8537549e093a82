/*
 * Provides three editor helpers: a stats line showing word count, reading minutes and an optional
 * timer phase; a pure function that turns the character just typed before the cursor into
 * typographic punctuation; and a floating pill of buttons that toggle span styles on a
 * RichTextState. The composables hold no state of their own and are driven by caller parameters,
 * while smartReplacement only reports a range and text that the caller applies.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mohamedrejeb.richeditor.model.RichTextState

@Composable
fun EditorStats(
    text: String,
    phase: String,
    elapsed: Int?,
    estimate: Int?,
    modifier: Modifier = Modifier,
) {
    // Keyed on text so the count reruns only when text changes; the isNotBlank filter makes empty
    // text count 0, since splitting an empty string yields one empty element.
    val words = remember(text) {
        text.trim().split(Regex("\\s+")).count { it.isNotBlank() }
    }
    // Integer division floors and is then raised to at least 1, so 500 words gives 2 min and 0
    // words still shows 1 min.
    val readMin = (words / 220).coerceAtLeast(1) // ~220 wpm reading speed
    // With estimate 30 and elapsed 12 this shows "~18s left"; once elapsed reaches the estimate,
    // left is 0 and it falls back to elapsed seconds.
    val time = when {
        elapsed == null -> ""
        estimate == null -> "  •  $phase ${elapsed}s"
        else -> {
            val left = (estimate - elapsed).coerceAtLeast(0)
            if (left > 0) "  •  $phase ~${left}s left" else "  •  $phase ${elapsed}s"
        }
    }
    Text(
        "$words words • $readMin min$time",
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
    )
}

/**
 * Auto-correct smart punctuation as you type: `"` → curly quotes (opening after a
 * space/start, closing otherwise), `'` → curly apostrophes, `--` → em dash, `...` → …
 */
fun smartReplacement(text: String, cursor: Int): SmartReplacement? {
    // Cursor is the index just after the typed character, so 0 or anything past the end gives no
    // replacement.
    if (cursor <= 0 || cursor > text.length) return null
    val last = text[cursor - 1]
    return when (last) {
        '"' -> {
            val prev = text.getOrNull(cursor - 2)
            // An opening quote goes at the start or after whitespace, so `say "` opens and `word"`
            // closes.
            val quote = if (prev == null || prev.isWhitespace()) "“" else "”"
            SmartReplacement(cursor - 1, cursor, quote)
        }
        '\'' -> {
            val prev = text.getOrNull(cursor - 2)
            val apos = if (prev == null || prev.isWhitespace()) "‘" else "’"
            SmartReplacement(cursor - 1, cursor, apos)
        }
        '-' -> if (cursor >= 2 && text.substring(cursor - 2, cursor) == "--")
            SmartReplacement(cursor - 2, cursor, "—") else null
        '.' -> if (cursor >= 3 && text.substring(cursor - 3, cursor) == "...")
            SmartReplacement(cursor - 3, cursor, "…") else null
        else -> null
    }
}

@Composable
private fun SelectionBubble(
    visible: Boolean,
    state: RichTextState,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(tween(120)) + slideInVertically(tween(140)) { -it / 3 },
        exit = fadeOut(tween(90)),
    ) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            IconButton(onClick = { state.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)) }) {
                Text("B", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            IconButton(onClick = { state.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)) }) {
                Text("i", fontStyle = FontStyle.Italic, style = MaterialTheme.typography.titleSmall)
            }
            // The heading toggle applies one combined 22sp bold span.
            IconButton(onClick = { state.toggleSpanStyle(SpanStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold)) }) {
                Text("H", fontWeight = FontWeight.Bold)
            }
        }
    }
}

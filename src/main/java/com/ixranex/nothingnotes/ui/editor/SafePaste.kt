/*
 * Redirects the text toolbar's paste into a plain-text paste, and provides helpers that rewrite
 * the note through its plain text. Each helper orders and clamps the selection into
 * state.toText(), builds new text, converts it with textToHtml and passes it to setHtml, which
 * drops inline formatting. The one exception is pasteSafely appending at the end. The caret is
 * then set inside runCatching, so a failed selection update still keeps the new content.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.TextRange
import com.mohamedrejeb.richeditor.model.RichTextState
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/**
 * Wraps [delegate] so that the paste action inserts the clipboard's plain text through
 * [pasteSafely] instead of the default paste handling.
 */
@Composable
fun rememberSafePasteToolbar(
    delegate: TextToolbar,
    clipboard: ClipboardManager,
    state: RichTextState
): TextToolbar = remember(delegate, clipboard, state) {
    object : TextToolbar {
        override val status: TextToolbarStatus
            get() = delegate.status

        override fun hide() = delegate.hide()

        override fun showMenu(
            rect: Rect,
            onCopyRequested: (() -> Unit)?,
            onPasteRequested: (() -> Unit)?,
            onCutRequested: (() -> Unit)?,
            onSelectAllRequested: (() -> Unit)?
        ) {
            // With no paste callback from the caller, safePaste stays null, so the wrapped menu
            // offers no paste either.
            val safePaste = onPasteRequested?.let {
                {
                    // A clipboard holding no text yields an empty string, which pasteSafely
                    // ignores.
                    val pasted = clipboard.getText()?.text.orEmpty()
                    pasteSafely(state, pasted)
                    delegate.hide()
                }
            }
            delegate.showMenu(
                rect,
                onCopyRequested,
                safePaste,
                onCutRequested,
                onSelectAllRequested
            )
        }
    }
}

fun pasteSafely(state: RichTextState, pasted: String) {
    if (pasted.isEmpty()) return
    val current = state.toText()
    // The selection may run backwards, so min and max order it; clamping keeps both substring
    // bounds valid.
    val start = min(state.selection.start, state.selection.end).coerceIn(0, current.length)
    val end = max(state.selection.start, state.selection.end).coerceIn(start, current.length)
    val replacement = when {
        // A blank note or a fully selected note is replaced by the pasted text alone.
        current.isBlank() || (start == 0 && end == current.length) -> textToHtml(pasted)
        // A caret at the very end appends to the existing HTML, keeping its formatting; any other
        // position rebuilds the whole note from plain text.
        start == current.length && end == current.length -> state.toHtml() + textToHtml(pasted)
        else -> textToHtml(current.substring(0, start) + pasted + current.substring(end))
    }
    state.setHtml(replacement)
    runCatching {
        // The caret lands after the pasted text, for example start 3 plus "abc" gives 6, clamped
        // to the new length.
        val caret = (start + pasted.length).coerceIn(0, state.toText().length)
        state.selection = TextRange(caret)
    }
}

/**
 * Applies transform to the selection, or to the whole note when nothing is selected, and returns
 * the text that was handed to transform.
 */
fun transformNote(state: RichTextState, transform: (String) -> String): String {
    val current = state.toText()
    val start = min(state.selection.start, state.selection.end).coerceIn(0, current.length)
    val end = max(state.selection.start, state.selection.end).coerceIn(start, current.length)
    val hasSelection = end > start
    val target = if (hasSelection) current.substring(start, end) else current
    val replacement = transform(target)
    val updated = if (hasSelection) {
        current.substring(0, start) + replacement + current.substring(end)
    } else {
        replacement
    }
    // An unchanged result leaves the state and caret untouched.
    if (updated == current) return target
    state.setHtml(textToHtml(updated))
    runCatching {
        val caret = if (hasSelection) start + replacement.length else updated.length
        state.selection = TextRange(caret.coerceIn(0, state.toText().length))
    }
    return target
}

/**
 * Types an already-generated result into the note over a few frames.
 */
suspend fun typeResultIntoNote(
    state: RichTextState,
    result: String,
    range: IntRange? = null,
    steps: Int = 24
) {
    val current = state.toText()
    val start = (range?.first ?: 0).coerceIn(0, current.length)
    // IntRange.last is inclusive, so adding 1 gives the exclusive end.
    val end = ((range?.last?.plus(1) ?: current.length)).coerceIn(start, current.length)
    val prefix = current.substring(0, start)
    val suffix = current.substring(end)
    // A 400-character result with 24 steps gives 400 / 40 = 10, inside 6..24, so 10 frames;
    // results over 2500 characters or steps of at most 1 use one frame.
    val frames = if (steps <= 1 || result.length > 2500) 1 else (result.length / 40).coerceIn(min(6, steps), steps)
    for (frame in 1..frames) {
        // Frame k shows k/frames of the result, and the last frame shows all of it.
        val visible = result.take((result.length * frame) / frames)
        state.setHtml(textToHtml(prefix + visible + suffix))
        delay(18)
    }
    state.setHtml(textToHtml(prefix + result + suffix))
    runCatching {
        val caret = (prefix.length + result.length).coerceIn(0, state.toText().length)
        state.selection = TextRange(caret)
    }
}

fun targetRange(state: RichTextState): IntRange {
    val current = state.toText()
    val start = min(state.selection.start, state.selection.end).coerceIn(0, current.length)
    val end = max(state.selection.start, state.selection.end).coerceIn(start, current.length)
    // With no selection, the whole note is the target.
    return if (end > start) start until end else 0 until current.length
}

fun targetText(state: RichTextState): String {
    val current = state.toText()
    val range = targetRange(state)
    return current.substring(
        range.first.coerceIn(0, current.length),
        (range.last + 1).coerceIn(0, current.length)
    )
}

/**
 * CRLF and lone CR become newlines, and each line becomes one paragraph; blank lines become an
 * empty paragraph holding a line break.
 */
fun textToHtml(text: String): String =
    text.replace("\r\n", "\n")
        .replace('\r', '\n')
        .split('\n')
        .joinToString(separator = "") { line ->
            if (line.isBlank()) "<p><br></p>" else "<p>${escapeHtml(line)}</p>"
        }

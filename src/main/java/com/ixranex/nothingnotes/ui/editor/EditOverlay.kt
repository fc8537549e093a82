package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.random.Random

private const val WORKING_MILLIS = 6_000
private const val REVEAL_MILLIS = 10_000
private const val WORKING_EDITS = 5

/** What [EditOverlay] plays. */
sealed interface Mode {
    /** The model is at work on [text]. */
    data class Working(val text: String) : Mode
    /** The change from [from] to [to] is shown. */
    data class Reveal(val from: String, val to: String) : Mode
}

/**
 * An overlay that draws a note's text as if it were being edited.
 *
 * [Mode.Working] keeps selecting, deleting and retyping a few words of the
 * text, picking other words on each sweep. [Mode.Reveal] animates the words
 * that differ between the old and the new text, then calls [onDone].
 *
 * Everything is drawn by one Canvas that measures the text with the given
 * [style] at the canvas width, so every mark lands on a measured position.
 */
@Composable
fun EditOverlay(
    mode: Mode,
    style: TextStyle,
    onDone: () -> Unit = {},
) {
    val measurer = rememberTextMeasurer()

    // Sweep counter, and the (line, word index) keys picked in the last
    // sweep so the next one picks other words.
    var sweep by remember(mode) { mutableIntStateOf(0) }
    var avoid by remember(mode) { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }

    // Pieces per line, plus the keys picked for this sweep.
    val plan = remember(mode, sweep) {
        // A reveal has no sweeps, so it claims no keys.
        when (mode) {
            is Mode.Reveal -> planReveal(mode.from, mode.to) to emptySet<Pair<Int, Int>>()
            is Mode.Working -> planWorking(mode.text, sweep, avoid)
        }
    }
    val lines = plan.first
    val text = when (mode) {
        is Mode.Reveal -> mode.to
        is Mode.Working -> mode.text
    }

    val progress = remember(mode) { Animatable(0f) }
    // Bumping the sweep restarts this effect, which then plays the next sweep's plan from zero.
    LaunchedEffect(mode, sweep) {
        progress.snapTo(0f)
        when (mode) {
            is Mode.Reveal -> {
                progress.animateTo(1f, tween(REVEAL_MILLIS, easing = LinearEasing))
                // This is reached only if the animation completes. A change of mode cancels the
                // effect, and then onDone is not called.
                onDone()
            }
            is Mode.Working -> {
                // One sweep, then start the next one avoiding this sweep's picks.
                progress.snapTo(0f)
                progress.animateTo(1f, tween(WORKING_MILLIS, easing = LinearEasing))
                // This must be set before the sweep bump, because the bump rekeys the plan and the
                // new plan reads avoid.
                avoid = plan.second
                sweep++
            }
        }
    }

    // Fades the overlay in while its blur clears.
    val settle = remember(mode) { Animatable(0f) }
    LaunchedEffect(mode) {
        settle.animateTo(1f, tween(360, easing = FastOutSlowInEasing))
    }

    // The progress sampled about every 42 ms for drawing.
    val shown = remember(mode) { mutableFloatStateOf(0f) }
    // Drawing reads only this sampled value, so the canvas redraws at most about every 42 ms
    // rather than every frame.
    LaunchedEffect(mode) {
        while (true) {
            shown.floatValue = progress.value
            delay(42)
        }
    }

    Canvas(
        Modifier
            .fillMaxSize()
            .blur(((1f - settle.value) * 9f).dp)
            .graphicsLayer { alpha = settle.value },
    ) {
        // The text currently shown, measured with the given style at the
        // canvas width.
        val stageText = lines.joinToString("\n") { pieces ->
            pieces.joinToString("") {
                when (it) {
                    is Piece.Stable -> it.text
                    is Piece.Changed -> textAt(it.edit, shown.floatValue)
                }
            }
        }
        val layout = measurer.measure(
            AnnotatedString(stageText),
            style,
            constraints = Constraints(maxWidth = size.width.roundToInt()),
        )
        drawText(layout, topLeft = Offset.Zero)

        // A running count of the characters before each piece gives its
        // offset into the measured text, for the selection tint and the
        // cursor; each line break counts as one character.
        var charOffset = 0
        lines.forEachIndexed { index, pieces ->
            for (piece in pieces) {
                val pText = when (piece) {
                    is Piece.Stable -> piece.text
                    is Piece.Changed -> textAt(piece.edit, shown.floatValue)
                }
                val start = charOffset
                charOffset += pText.length
                if (piece is Piece.Changed && isSelecting(piece.edit, shown.floatValue)) {
                    // Tint the selected piece on every line it spans.
                    val s = start.coerceIn(0, layout.layoutInput.text.length)
                    val e = charOffset.coerceIn(s, layout.layoutInput.text.length)
                    val firstLine = layout.getLineForOffset(s)
                    val lastLine = layout.getLineForOffset(e)
                    for (line in firstLine..lastLine) {
                        // Only the first and last lines are cut at the selection ends, and the
                        // lines between are tinted full width.
                        val left = if (line == firstLine) layout.getHorizontalPosition(s, true) else layout.getLineLeft(line)
                        val right = if (line == lastLine) layout.getHorizontalPosition(e, true) else layout.getLineRight(line)
                        drawRect(
                            color = style.color.copy(alpha = 0.22f),
                            topLeft = Offset(left, layout.getLineTop(line) + 1f),
                            size = Size(width = (right - left).coerceAtLeast(2f), height = layout.getLineBottom(line) - layout.getLineTop(line) - 2f),
                        )
                    }
                }
                if (piece is Piece.Changed && isActive(piece.edit, shown.floatValue)) {
                    // The cursor sits after the piece's current text, where deleting or typing
                    // happens.
                    val x = charOffset.coerceIn(0, layout.layoutInput.text.length)
                    val cursor = layout.getHorizontalPosition(x, true)
                    val line = layout.getLineForOffset(x)
                    drawRect(
                        color = style.color.copy(alpha = 0.75f),
                        topLeft = Offset(cursor, layout.getLineTop(line) + 2f),
                        size = Size(2f, layout.getLineBottom(line) - layout.getLineTop(line) - 4f),
                    )
                }
            }
            // This matches the "\n" used to join stageText, so offsets stay aligned across lines.
            if (index < lines.lastIndex) charOffset += 1
        }
        if (text.isEmpty()) return@Canvas
    }
}

/** The text one change shows at animation [progress]: the old text while
 *  selected, then deleted character by character, empty during the hold,
 *  then the new text typed in. */
private fun textAt(edit: Edit, progress: Float): String {
    val local = progress - edit.start
    return when {
        local <= 0f -> edit.from
        local < edit.select -> edit.from
        local < edit.select + edit.delete -> {
            val fraction = (local - edit.select) / edit.delete
            // For example, "abcd" halfway through deleting shows take(2), which is "ab".
            edit.from.take(((1f - fraction) * edit.from.length).roundToInt())
        }
        local < edit.select + edit.delete + edit.hold -> ""
        local < edit.span -> {
            val fraction = (local - edit.select - edit.delete - edit.hold) / edit.type
            edit.to.take((fraction * edit.to.length).roundToInt())
        }
        else -> edit.to
    }
}

/** Whether the change is in its selection phase. */
private fun isSelecting(edit: Edit, progress: Float): Boolean {
    val local = progress - edit.start
    return local > 0f && local < edit.select
}

/** Whether the change is in progress, so its cursor is drawn. */
private fun isActive(edit: Edit, progress: Float): Boolean {
    val local = progress - edit.start
    return local > 0f && local < edit.span
}

/**
 * Picks three to five random runs of words in the non-blank lines, skipping
 * runs that touch a word in [avoid] or one already picked, and plans each
 * as being retyped unchanged. Returns the pieces per line and the picked
 * (line, word index) keys.
 */
private fun planWorking(
    text: String,
    sweep: Int,
    avoid: Set<Pair<Int, Int>>,
): Pair<List<List<Piece>>, Set<Pair<Int, Int>>> {
    // The seed depends only on the text length and the sweep, so replanning the same sweep gives
    // the same picks.
    val rng = Random(text.length * 31 + sweep * 7919 + 7)
    val rawLines = text.lines()
    val nonBlank = rawLines.indices.filter { rawLines[it].isNotBlank() }
    // With no non-blank lines, every line stays stable and nothing is claimed.
    if (nonBlank.isEmpty()) return rawLines.map { listOf(Piece.Stable(it)) } to emptySet()

    // Words claimed this round, keyed by (line number, word index).
    val claimed = LinkedHashSet<Pair<Int, Int>>()
    // Per picked line, the word ranges to replace with animated splices.
    val picks = LinkedHashMap<Int, MutableList<Pair<IntRange, Edit>>>()

    fun pick(line: Int) {
        val raw = rawLines[line]
        // Splitting after each space keeps the trailing space on each word, so joining with ""
        // rebuilds the line exactly: "a b c" gives ["a ", "b ", "c"]. Leading or repeated spaces
        // become their own one-space pieces.
        val words = Regex("(?<= )").split(raw).filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        // About one pick in five is a deep one that covers the whole line, but only for lines of 2
        // to 12 words.
        val deep = rng.nextInt(5) == 0 && words.size in 2..12
        val count = if (deep) words.size else rng.nextInt(3) + 1
        val start = if (deep) 0 else rng.nextInt(words.size)
        // The run is clipped at the line end: with 4 words, start 3 and count 3 give 3 until 4.
        val at = start until minOf(start + count, words.size)
        val keys = at.map { line to it }
        // A run that clashes is dropped whole rather than trimmed, so a sweep can end up with
        // fewer than three runs, or none.
        if (keys.any { it in avoid || it in claimed }) return
        claimed += keys
        val old = words.subList(at.first, at.last + 1).joinToString("")
        // The words are retyped as they were; a long run starts early enough to end in the sweep.
        picks.getOrPut(line) { mutableListOf() } += at to Edit(
            from = old,
            to = old,
            start = rng.nextFloat() * 0.6f,
            select = 0.03f + rng.nextFloat() * 0.05f,
            delete = 0.04f + old.length * 0.0016f + rng.nextFloat() * 0.03f,
            hold = 0.04f + rng.nextFloat() * 0.13f,
            type = 0.05f + old.length * 0.0018f + rng.nextFloat() * 0.03f,
        ).let { it.copy(start = minOf(it.start, (1f - it.span).coerceAtLeast(0f))) }
    }

    repeat(rng.nextInt(3) + 3) { pick(nonBlank[rng.nextInt(nonBlank.size)]) }

    return rawLines.mapIndexed { line, raw ->
        val done = picks[line] ?: return@mapIndexed listOf(Piece.Stable(raw))
        val words = Regex("(?<= )").split(raw).filter { it.isNotEmpty() }
        val pieces = mutableListOf<Piece>()
        var cursor = 0
        // Runs are sorted by their first word so that pieces come out in line order. Runs never
        // overlap, since claimed keys are rejected.
        for ((range, edit) in done.sortedBy { it.first.first }) {
            if (range.first > cursor) pieces += Piece.Stable(words.subList(cursor, range.first).joinToString(""))
            pieces += Piece.Changed(edit)
            cursor = range.last + 1
        }
        if (cursor < words.size) pieces += Piece.Stable(words.subList(cursor, words.size).joinToString(""))
        pieces
    } to claimed
}

/** Pieces by line: unchanged lines whole, changed lines word by word. */
private fun planReveal(oldText: String, newText: String): List<List<Piece>> {
    val oldLines = oldText.lines()
    val newLines = newText.lines()
    val rng = Random(oldText.length * 31 + newText.length)
    val result = ArrayList<List<Piece>>()
    for (i in 0 until maxOf(oldLines.size, newLines.size)) {
        // A line missing on one side counts as empty, so added lines type in whole and removed
        // lines delete out whole.
        val old = oldLines.getOrNull(i) ?: ""
        val new = newLines.getOrNull(i) ?: ""
        result += if (old == new) listOf(Piece.Stable(old)) else diffWords(old, new, rng)
    }
    return result
}

/**
 * Word-level diff (LCS): stable words keep their exact spot in the line,
 * and each changed region carries a timing envelope, so regions that did
 * not change never animate at all.
 */
private fun diffWords(before: String, after: String, rng: Random): List<Piece> {
    val words = Regex("(?<= )").split(before).filter { it.isNotEmpty() }
    val next = Regex("(?<= )").split(after).filter { it.isNotEmpty() }

    val lcs = Array(words.size + 1) { IntArray(next.size + 1) }
    for (i in words.indices.reversed()) {
        for (j in next.indices.reversed()) {
            lcs[i][j] = when {
                // lcs[i][j] is the LCS length of words[i..] and next[j..]. Words match on trimmed
                // text, so a change in trailing space alone doesn't count, and blank words never
                // match.
                words[i].trim() == next[j].trim() && words[i].isNotBlank() -> lcs[i + 1][j + 1] + 1
                else -> maxOf(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
    }

    val pieces = mutableListOf<Piece>()
    val pendingOld = StringBuilder()
    val pendingNew = StringBuilder()

    // Everything queued since the last stable word becomes one change, from all pending old words
    // to all pending new ones.
    fun flush() {
        if (pendingOld.isEmpty() && pendingNew.isEmpty()) return
        val from = pendingOld.toString()
        val to = pendingNew.toString()
        pieces += Piece.Changed(
            Edit(
                from = from,
                to = to,
                start = rng.nextFloat() * 0.52f,
                select = 0.04f,
                delete = 0.12f,
                hold = 0.03f + rng.nextFloat() * 0.05f,
                type = 0.14f,
            ),
        )
        pendingOld.clear()
        pendingNew.clear()
    }

    var i = 0
    var j = 0
    while (i < words.size || j < next.size) {
        when {
            i < words.size && j < next.size && words[i].trim() == next[j].trim() && words[i].isNotBlank() -> {
                flush()
                // The new word is kept, so a stable piece carries the new text's spacing.
                pieces += Piece.Stable(next[j])
                i++
                j++
            }
            // New words are queued while skipping them loses no LCS length. On a tie the insertion
            // is taken before the deletion.
            j < next.size && (i >= words.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> {
                pendingNew.append(next[j])
                j++
            }
            else -> {
                pendingOld.append(words[i])
                i++
            }
        }
    }
    flush()
    return pieces
}

package com.ixranex.nothingnotes.util

import com.ixranex.nothingnotes.data.SubList

/**
 * Lifts the checklist items out of a note's HTML, returning the remaining body and the item
 * blocks, and merges a [SubList]'s items back into a body.
 */
object ListExtraction {

    /** List labels, A to Z. */
    private const val LABELS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /** The label for the [index]-th list here, A–Z and wrapping. */
    fun labelFor(index: Int): String = LABELS[index % LABELS.length].toString()

    /** What extraction yields; [extractedAnything] is false when the note held no checklist items. */
    data class Result(
        val remainingHtml: String,
        /** One entry per checklist block, its items joined by newlines. */
        val blocks: List<String>,
    ) {
        val extractedAnything: Boolean get() = blocks.isNotEmpty()
    }

    /** Pull every checklist line out of [html]: non-checklist lines make up the remaining text,
     *  and each checklist block becomes one entry in [Result.blocks]. */
    fun extract(html: String): Result {
        val lines = htmlToPlain(html).lines()
        val remaining = mutableListOf<String>()
        val items = mutableListOf<String>()
        for (line in lines) {
            if (Checklist.isItemLine(line)) {
                items.add(line.trim())
            } else {
                remaining.add(line)
            }
        }
        // With nothing found, the original HTML comes back untouched rather than rebuilt.
        if (items.isEmpty()) return Result(html, emptyList())
        // Tidy the blanks a run leaves behind.
        while (remaining.firstOrNull()?.isBlank() == true) remaining.removeAt(0)
        while (remaining.lastOrNull()?.isBlank() == true) remaining.removeAt(remaining.lastIndex)
        val collapsed = remaining.fold(mutableListOf<String>()) { acc, line ->
            if (line.isBlank() && acc.lastOrNull()?.isBlank() == true) acc else acc.apply { add(line) }
        }
        // Rebuilt from plain lines, so each remaining line becomes its own paragraph.
        val rest = linesToHtml(collapsed)
        // Every checklist block becomes its own entry.
        val blocks = Checklist.itemBlocks(html).map { it.joinToString("\n") }
        return Result(rest, blocks)
    }

    /** One list's items appended below the remaining text. */
    fun merge(html: String, list: SubList): String {
        // Trailing blanks go first so exactly one empty paragraph separates body and list.
        val base = htmlToPlain(html).trimEnd()
        // An empty body yields just the items, with no leading blank paragraph.
        val combined = if (base.isBlank()) list.items else base + "\n\n" + list.items
        return linesToHtml(combined.lines())
    }

    /**
     * A blank line becomes an empty paragraph holding a break, so it keeps its place.
     */
    private fun linesToHtml(lines: List<String>): String =
        lines.joinToString("") { line ->
            if (line.isBlank()) "<p><br></p>" else "<p>${escape(line)}</p>"
        }

    /** Minimal HTML escaping for paragraph text. */
    private fun escape(s: String): String = buildString(s.length + 16) {
        // Each character is escaped once, so "&lt;" in the text becomes "&amp;lt;", never doubled
        // further.
        for (c in s) when (c) {
            '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;")
            '"' -> append("&quot;"); '\'' -> append("&#39;"); else -> append(c)
        }
    }
}

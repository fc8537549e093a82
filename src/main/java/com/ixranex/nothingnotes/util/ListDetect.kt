package com.ixranex.nothingnotes.util

/**
 * Finds lists hiding in a note's plain text — labelled blocks ("grocery list:" over a run of
 * short lines) and bare ALL-CAPS runs ("GROCERY LIST") — so they can be lifted into their own
 * list. Heuristic: a block needs a run of at least [MIN_ITEMS] short, non-prose lines.
 */
object ListDetect {

    /** @param title    the heading that introduced the block, or "" when there was none.
     *  @param items    the lines, in order.
     *  @param lines    where the block sits in the note's plain text — heading included — so the
     *                  caller can take exactly those lines out of the body. */
    data class Block(val title: String, val items: List<String>, val lines: IntRange)

    private const val MAX_HEADING_CHARS = 48
    private const val MAX_ITEM_CHARS = 90
    private const val MAX_ITEM_WORDS = 14

    /** The fewest item lines a run needs before it counts as a list. */
    private const val MIN_ITEMS = 3

    /** Every list-shaped block the note holds, in reading order. An empty list means these lines
     *  are likelier prose than a list. */
    fun detect(plain: String): List<Block> {
        // Block ranges index into this same split, and without() splits the same way, so the
        // numbers line up.
        val lines = plain.lines()
        val out = mutableListOf<Block>()

        var heading: String? = null
        var headingLine = -1
        var orphanHeading: String? = null   // a heading not yet matched to a block
        var orphanLine = -1
        var items = mutableListOf<String>()
        var itemsFrom = -1

        fun flush(endExclusive: Int) {
            if (items.size >= MIN_ITEMS && itemsFrom >= 0) {
                // The block starts at its heading when it has one, else at its first item.
                var from = if (heading != null) headingLine else itemsFrom
                var title = heading.orEmpty()
                // An orphan heading reaches one block: it names the first list under it, not
                // every one that follows.
                if (orphanHeading != null) {
                    // Example: "Shopping:", then "Fruit:", then three items gives the title
                    // "Shopping · Fruit".
                    title = if (title.isBlank()) orphanHeading.orEmpty() else "$orphanHeading · $title"
                    // The orphan sits above this heading, so the range widens upward to take it
                    // out of the body too.
                    from = minOf(from, orphanLine)
                    orphanHeading = null; orphanLine = -1
                }
                // The range is contiguous, so blank lines between a kept heading and its first
                // item go with the block.
                out.add(Block(title, items.toList(), from..<endExclusive))
            }
            // A run too short to be a list ends the orphan's reach, as prose does.
            if (items.isNotEmpty()) { orphanHeading = null; orphanLine = -1 }
            items = mutableListOf()
            itemsFrom = -1
            // A heading over fewer than MIN_ITEMS lines is dropped here, but a pending orphan
            // stays for a block that follows it after blank lines or headings.
            heading = null
            headingLine = -1
        }

        for (i in lines.indices) {
            // Indentation is ignored, and items are stored trimmed.
            val line = lines[i].trim()
            when {
                line.isEmpty() -> {
                    // A blank line ends a block; a heading with no items under it yet survives
                    // the blank, so it can still introduce the run below.
                    val kept = if (items.isEmpty()) heading else null
                    // Read before flush() resets headingLine to -1.
                    val keptAt = headingLine
                    flush(i)
                    if (kept != null) { heading = kept; headingLine = keptAt }
                }
                isHeading(line) -> {
                    // A fresh heading closes the run before it; a previous heading with no items
                    // becomes the orphan, which may prefix this one's block.
                    val carry = if (items.isEmpty()) heading else null
                    val carryAt = headingLine
                    flush(i)
                    // Only the first orphan is held; later item-less headings are dropped while
                    // one is pending.
                    if (carry != null && orphanHeading == null) {
                        orphanHeading = carry; orphanLine = carryAt
                    }
                    // Strips every trailing colon, then the space before it: "Groceries :" gives
                    // "Groceries".
                    heading = line.trimEnd(':').trim(); headingLine = i
                }
                // Headings are tested first, so a short all-caps or colon-ended line never counts
                // as an item.
                isItem(line) -> {
                    if (items.isEmpty()) itemsFrom = i
                    items.add(line)
                }
                else -> { flush(i); orphanHeading = null; orphanLine = -1 }   // ordinary prose ends whatever was running
            }
        }
        // Closes a run that reaches the end of the text.
        flush(lines.size)
        return out
    }

    /** The body minus the lines the blocks claimed (headings included) — i.e. with the lists
     *  lifted out. Collapses runs of blank lines a removal would leave behind. */
    fun without(plain: String, blocks: List<Block>): String {
        val lines = plain.lines().toMutableList()
        // From the bottom up, so taking a line out never shifts the ones still to go.
        for (block in blocks.sortedByDescending { it.lines.first }) {
            // Indices outside the text are skipped rather than throwing.
            for (i in block.lines.reversed()) if (i in lines.indices) lines.removeAt(i)
        }
        // Runs of blank lines fold into one.
        return lines.fold(mutableListOf<String>()) { kept, line ->
            if (line.isBlank() && kept.lastOrNull()?.isBlank() == true) kept else kept.apply { add(line) }
        }.let { kept ->
            // A removal at either end can strand a blank: trim it.
            while (kept.firstOrNull()?.isBlank() == true) kept.removeAt(0)
            while (kept.lastOrNull()?.isBlank() == true) kept.removeAt(kept.lastIndex)
            kept
        }.joinToString("\n")
    }

    /** Short, no item marker, no "label: text" prose — ends in a colon or is all caps. */
    private fun isHeading(line: String): Boolean {
        if (line.length > MAX_HEADING_CHARS) return false
        if (isItemLikeMarker(line)) return false
        // Text after a colon marks prose, so "Note: call mum" and "10:30 dentist" are not
        // headings.
        if (Regex("""^[^:]+:\s*\S""").containsMatchIn(line)) return false // "Note: call mum" is prose
        if (line.endsWith(":")) return true
        // A bare caps run with no intro line above it still names the list.
        val letters = line.filter { it.isLetter() }
        // Example: "TO DO" has four letters, all capitals, so it counts; a line with no letters
        // never does.
        return letters.length >= 3 && letters.all { it.isUpperCase() }
    }

    /** Short fragments that don't read like sentences — a grocery list, not prose. */
    private fun isItem(line: String): Boolean {
        if (line.length > MAX_ITEM_CHARS) return false
        if (line.split(Regex("""\s+""")).size > MAX_ITEM_WORDS) return false
        // Two sentences on one line is a paragraph wearing a bullet's clothes.
        if (line.contains(Regex("""[.!?]\s+\p{Lu}"""))) return false
        return true
    }

    /** A line carrying its own item marker — a heading must not. */
    private fun isItemLikeMarker(line: String): Boolean =
        line.contains(Regex("""^\s*(\[[ \u00A0xX]?]|[•\-*·+]|\d{1,3}[.)])\s+"""))
}

package com.ixranex.nothingnotes.util

/**
 * Checkbox list support on top of note HTML (every line that starts with a checkbox is one item).
 * All pure functions; HTML is the source of truth.
 */
object Checklist {

    data class Item(val index: Int, val text: String, val done: Boolean) {
        /** How many "!" marks open the item's text: "!! call the bank" has priority 2. */
        val priority: Int get() = text.takeWhile { it == '!' }.length
    }

    fun isItemLine(line: String): Boolean = LINE_BOX.containsMatchIn(line)

    // Does the note carry any checkbox at all?
    fun hasBoxes(html: String): Boolean = htmlToPlain(html).lineSequence().any { LINE_BOX.containsMatchIn(it) }

    // True when the non-blank lines are mostly checkbox items.
    fun isChecklist(html: String): Boolean {
        val lines = htmlToPlain(html).lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return false
        val i = lines.count { LINE_BOX.containsMatchIn(it) }
        // 2+ items, at least 60% of lines
        return i >= 2 && i * 10 >= lines.size * 6
    }

    fun items(html: String): List<Item> = itemsOf(htmlToPlain(html))

    fun itemsOf(plain: String): List<Item> {
        val out = mutableListOf<Item>()
        // This counts matching lines only, so item indexes agree with the counters in setText, add,
        // remove and toggle.
        var idx = 0
        for (line in plain.lines()) {
            val m = LINE_BOX.find(line) ?: continue
            out.add(Item(idx++, line.removeRange(m.range).trim(), m.groupValues[1].lowercase() == "x"))
        }
        return out
    }

    // A checkbox as written in the HTML: the brackets and the blank may appear as characters or as entities.
    private const val GAP   = "(?:&nbsp;|&#160;|[ \u00a0])"   // writer dialect: ASCII space / literal NBSP / entity
    private const val OPEN  = "(?:\\[|&#91;|&lsqb;|&lbrack;)"    // bracket forms a writer emits
    private const val CLOSE = "(?:]|&#93;|&rsqb;|&rbrack;)"
    // A blank checkbox is written with one NBSP ("[\u00a0]"), not a space.
    const val DONE_BOX  = "[x]"
    const val EMPTY_BOX = "[\u00a0]"

    // A checkbox at the start of a plain-text line (plus the whitespace after it); group 1 is the mark.
    private val LINE_BOX = Regex("^\\s*\\[([ \u00a0xX]?)]\\s*")
    /**
     * Group 1 holds the mark: x, X, one blank form, or nothing, so "[]" also counts as an
     * unchecked box.
     */
    private val HTML_BOX = Regex("""$OPEN((?:$GAP|[xX])?)$CLOSE""")
    /** Tags that start a new plain-text line, as htmlToPlain reads them. */
    private val LINE_TAG = Regex("""<(?:br|/?(?:p|div|li|ul|ol|h[1-6]|blockquote|pre|hr|table|tr))\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val ANY_TAG = Regex("""<[^>]*>""")
    private val BLANK = Regex("""\s*""")

    /**
     * Whether the box at [at] opens its line, so that it is an item as [items] counts them: only
     * tags and blanks stand between it and the line's start. A "[ ]" in mid-line is text.
     */
    private fun opensLine(html: String, at: Int): Boolean {
        val before = html.substring(0, at)
        // Text holding no tag keeps its own line breaks; in HTML a source line break is a space.
        val start = if (ANY_TAG.containsMatchIn(html)) LINE_TAG.findAll(before).lastOrNull()?.range?.last?.plus(1)
            else before.lastIndexOf('\n') + 1
        return BLANK.matches(before.substring(start ?: 0).replace(ANY_TAG, "").decodeEntities())
    }

    /** Rewrites the box of the [index]-th item (or of every item when [index] is null) as [done] gives it. */
    private fun mark(html: String, index: Int?, done: (Boolean) -> Boolean): String {
        var i = -1
        return HTML_BOX.replace(html) { m ->
            // Untouched boxes stay byte-perfect.
            if (!opensLine(html, m.range.first) || index != null && ++i != index) m.value
            else if (done(m.groupValues[1].equals("x", ignoreCase = true))) DONE_BOX else EMPTY_BOX
        }
    }

    /** The index counts items as [items] does: boxes that open a line, in document order. */
    fun toggle(html: String, index: Int): String = mark(html, index) { !it }

    fun setDone(html: String, index: Int, done: Boolean): String = mark(html, index) { done }

    // Check or clear every item in one pass.
    // Touches ONLY the box chars, so the text never moves.
    fun setAll(html: String, done: Boolean): String = mark(html, null) { done }

    // Replace one item's text in place (HTML body), keeping its checked state.
    fun setText(html: String, index: Int, text: String): String {
        val lines = htmlToPlain(html).lines().toMutableList()
        var i = -1
        val target = lines.indexOfFirst { isItemLine(it) && ++i == index }
        if (target < 0) return html
        // A line with no match gives null, and the nullable equals then yields false, which writes
        // an unchecked box.
        val done = LINE_BOX.find(lines[target])?.groupValues?.get(1).equals("x", ignoreCase = true)
        lines[target] = (if (done) DONE_BOX else EMPTY_BOX) + " " + text.trim()
        return linesToHtml(lines)
    }

    /** A new open item that becomes the [index]-th one. */
    fun add(html: String, index: Int, text: String): String {
        val lines = htmlToPlain(html).lines().toMutableList()
        val rows = lines.indices.filter { isItemLine(lines[it]) }
        // An index past the last item puts the new line right after the last item, or at the end
        // when there is none.
        val at = rows.getOrNull(index.coerceAtLeast(0)) ?: rows.lastOrNull()?.plus(1) ?: lines.size
        lines.add(at, EMPTY_BOX + " " + text.trim())
        return linesToHtml(lines)
    }

    // Is the whole content (blank lines aside) a single checkbox list with at least two items?
    fun isOnlyList(html: String): Boolean {
        val lines = htmlToPlain(html).lines().filter { it.isNotBlank() }
        return lines.size >= 2 && lines.all { isItemLine(it) }
    }

    // The list as BLOCKS of items — one block per run of checkboxes with no text in between
    // (blank lines do not break a block).
    fun itemBlocks(html: String): List<List<String>> {
        val blocks = mutableListOf<List<String>>()
        var cur = mutableListOf<String>()
        for (l in htmlToPlain(html).lines()) {
            if (isItemLine(l)) cur.add(l.trim())
            else if (l.isNotBlank()) { if (cur.isNotEmpty()) blocks.add(cur.toList()); cur = mutableListOf() }
        }
        if (cur.isNotEmpty()) blocks.add(cur.toList())
        return blocks
    }

    // Free text around the items: above and below.
    data class Surrounds(val before: String, val after: String)

    // "Above" = the free lines before the FIRST item; "below" = everything
    // after the LAST item. Items themselves are left untouched.
    fun surrounds(html: String): Surrounds = surroundsOf(htmlToPlain(html))

    /**
     * With no item, all the text counts as "before" and "after" is empty.
     */
    fun surroundsOf(plain: String): Surrounds {
        val lines = plain.lines()
        val first = lines.indexOfFirst { isItemLine(it) }
        val last = lines.indexOfLast { isItemLine(it) }
        if (first < 0) return Surrounds(lines.joinToString("\n").trim(), "")
        return Surrounds(
            lines.take(first).joinToString("\n").trim(),
            lines.drop(last + 1).joinToString("\n").trim()
        )
    }

    // Rebuild the checklist with new above/below text: old item lines plus proper trailing text.
    fun withSurrounds(html: String, before: String, after: String): String {
        // Free text between items is not kept, because only item lines go back between the two
        // surrounds.
        val items = htmlToPlain(html).lines().filter { isItemLine(it) }
        val out = mutableListOf<String>()
        if (before.isNotBlank()) { out.addAll(before.trim().lines()); out.add("") }   // text above + gap
        out.addAll(items)
        if (after.isNotBlank()) { out.add(""); out.addAll(after.trim().lines()) }      // note after a gap
        return linesToHtml(out)
    }

    /** [withSurrounds] with only the given side changed; a null side keeps its text. */
    fun setSurrounds(html: String, before: String? = null, after: String? = null): String {
        val now = surrounds(html)
        return withSurrounds(html, before ?: now.before, after ?: now.after)
    }

    fun move(html: String, index: Int, by: Int): String {
        val lines = htmlToPlain(html).lines().toMutableList()
        val iset = lines.indices.filter { isItemLine(lines[it]) }
        val from = iset.getOrNull(index) ?: return html
        val to = index + by
        if (to < 0 || to >= iset.size) return html
        val line = lines.removeAt(from)
        lines.add(iset[to], line)
        return linesToHtml(lines)
    }

    fun remove(html: String, index: Int): String {
        val lines = htmlToPlain(html).lines().toMutableList()
        var i = -1
        val target = lines.indexOfFirst { isItemLine(it) && ++i == index }
        if (target < 0) return html
        lines.removeAt(target)
        return linesToHtml(lines)
    }

    fun addItem(html: String, text: String): String {
        val t = text.trim()
        if (t.isEmpty()) return html
        val lines = htmlToPlain(html).lines().toMutableList()
        // Trailing blank lines are dropped so the new item joins the last block instead of
        // starting after a gap.
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeAt(lines.lastIndex)
        lines.add("$EMPTY_BOX $t")
        return linesToHtml(lines)
    }

    /**
     * The whole note is re-emitted as plain <p> paragraphs, so any other markup in the source HTML
     * is not carried over.
     */
    private fun linesToHtml(lines: List<String>): String =
        lines.joinToString("") { l ->
            if (l.isBlank()) "<p><br></p>" else "<p>${escape(l)}</p>"
        }

    private fun escape(s: String): String =
        buildString(s.length + 16) {
            for (c in s) {
                when (c) {
                    '"' -> append("&quot;")
                    '&' -> append("&amp;")
                    '\'' -> append("&#39;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    else -> append(c)
                }
            }
        }
}

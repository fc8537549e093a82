/*
 * Turns a plan written as plain text or HTML into a ParsedPlan made of ordered blocks of topic
 * items. parse reads the non-blank lines once. For each line, matchHeader decides whether it opens
 * a new block and, if so, supplies the block's unit, number, span in days and calendar month. Any
 * other line goes through cleanTopic to become an item, and extractDuration reads its duration
 * tag. The block under construction lives in local variables, and flush commits it when the next
 * header arrives or the text ends.
 */
package com.ixranex.nothingnotes.planner

import com.ixranex.nothingnotes.util.decodeEntities
import com.ixranex.nothingnotes.util.htmlToPlain

object PlanParser {
    private const val BULLETS = "-*+•·–—"
    /**
     * Heading and quote markers are stripped first, so "## - read" counts as bulleted, and so does
     * a numbered prefix such as "(2) ".
     */
    private fun isBulleted(line: String): Boolean {
        val t = line.trim().trimStart(*charArrayOf('#', '>')).trim()
        return t.firstOrNull() in BULLETS.toSet() || NUMBERED.containsMatchIn(t)
    }
    private val MONTH_WORDS = setOf("month", "months", "mahina", "mahine", "", "", "")
    private val WEEK_WORDS = setOf("", "weeks", "hafta", "hafte", "saptah", "")
    private val DAY_WORDS = setOf("day", "days", "", "dino", "")
    // Words that mark a generic phase header.
    private val PHASE_WORDS = setOf(
        "phase", "unit", "chapter", "chap", "module", "sprint", "stage", "step", "part",
        "level", "semester", "term", "section", "round",
    )

    // Calendar-month names tie a block to a month of the year.
    private val CALENDAR_MONTHS = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december",
    )
    private val CALENDAR_SHORT = listOf("", "", "", "", "", "", "", "", "", "", "", "")

    /**
     * The local put helper gives every listed form the same value, and numberOf looks words up
     * here by exact match.
     */
    private val ORDINALS: Map<String, Int> = buildMap {
        fun put(value: Int, vararg forms: String) { forms.forEach { put(it, value) } }
        put(1, "first", "pehla", "pehli", "")
        put(2, "second", "doosra", "dusra", "")
        put(3, "third", "teesra", "tisra", "")
        put(4, "fourth", "chautha", "")
        put(5, "fifth", "panchva", "")
        put(6, "sixth", "chhata", "")
        put(7, "seventh", "satva", "")
        put(8, "eighth", "", "")
        put(9, "ninth", "", "")
        put(10, "tenth", "")
        put(11, "eleventh", "")
        put(12, "twelfth", "")
    }

    private val ROMANS = mapOf("" to 1, "ii" to 2, "iii" to 3, "" to 4, "" to 5,
        "" to 6, "" to 7, "" to 8, "" to 9, "" to 10, "" to 11, "" to 12)

    /**
     * Matches a list prefix of one to three digits followed by '.' or ')' and whitespace, with an
     * optional leading '(', such as "12) " or "(3. ".
     */
    private val NUMBERED = Regex("""^\(?\d{1,3}[.)]\s+""")
    /**
     * Group 1 is the count and group 2 the unit word. The trailing \b keeps "3 weekend" from
     * matching, because no unit alternative ends at a word boundary there.
     */
    private val DURATION = Regex(
        """\(?\[?\b(\d{1,3})\s*(days?|din|d|weeks?|hafte|hafta|wks?|w|months?|mahine|mahina|mth)\b\]?\)?""",
        RegexOption.IGNORE_CASE,
    )

    fun parse(content: String, fallbackTitle: String = "Plan"): ParsedPlan {
        // Text containing '<' is treated as HTML, and all other text only has its entities
        // decoded.
        val text = if (content.contains('<')) content.htmlToPlain() else content.decodeEntities()
        val blocks = mutableListOf<ParsedBlock>()
        // These fields hold the state of the block being built. The header-derived index is
        // overwritten by renumbering before the result is returned.
        var label = ""; var index = 0; var unit = BlockUnit.PHASE; var spanDays: Int? = null; var calendarMonth: Int? = null
        var items = mutableListOf<ParsedItem>()
        // This stays false until a header or the first item arrives, so items that come before any
        // header open a fallback block.
        var open = false
        // Indent-tracked heading context: the last top-level line, and the nearest label
        // line above a bullet run (the parent of top-level items).
        var lastTopIndent = -1
        var lastTopTopic = ""
        var subject = ""

        // Only an open block with at least one item is kept, so a header with nothing under it is
        // dropped. Item and parent tracking are always reset, so parents never carry over into the
        // next block.
        fun flush() {
            if (open && items.isNotEmpty()) {
                blocks += ParsedBlock(label, index, unit, spanDays, calendarMonth, items.toList())
            }
            items = mutableListOf()
            lastTopIndent = -1; lastTopTopic = ""; subject = ""
        }

        // Blank lines are removed before indexing, so the look-ahead at i + 1 skips over them.
        val lines = text.lines().filter { it.isNotBlank() }
        for ((i, raw) in lines.withIndex()) {
            val line = raw.trimEnd()
            val header = matchHeader(line)
            if (header != null) {
                flush()
                open = true
                label = header.label
                index = header.number ?: (blocks.size + 1)
                unit = header.unit
                spanDays = header.spanDays
                calendarMonth = header.calendarMonth
                continue
            }
            // A tab counts as 4 columns and a space as 1, measured on the untrimmed line, so "\t
            // - x" has indent 6.
            val indent = raw.takeWhile { it == ' ' || it == '\t' }.sumOf { if (it == '\t') 4L else 1L }.toInt()
            // A non-bulleted line immediately above a bullet behaves like a sub-heading and owns that
            // bullet run (when the bullet isn't a header).
            if (!isBulleted(line)) {
                // The look-ahead only applies to lines that are not bulleted themselves, and the
                // next line must be a bulleted item rather than a header.
                val next = lines.getOrNull(i + 1)?.trimEnd()
                if (next != null && isBulleted(next) && matchHeader(next) == null) {
                    subject = cleanTopic(line).orEmpty()
                    lastTopIndent = -1; lastTopTopic = ""
                    continue
                }
            }
            // A line that cleans to nothing is skipped and leaves the parent tracking unchanged.
            val topic = cleanTopic(line) ?: continue
            // The first item seen before any header opens a block named fallbackTitle, or "Plan"
            // when that title is blank.
            if (!open) { open = true; label = fallbackTitle.ifBlank { "Plan" }; index = 1; unit = BlockUnit.PHASE; spanDays = null; calendarMonth = null }
            val explicit = extractDuration(line)
            // Lines indented more than one column deeper than the last top-level item are its
            // children; top-level items take the current sub-heading as parent.
            val isChild = lastTopIndent >= 0 && indent > lastTopIndent + 1 && lastTopTopic.isNotEmpty()
            // If the last top-level item sits at indent 0, an item at indent 2 becomes its child
            // while one at indent 1 becomes another top-level item. Child items never update
            // lastTopIndent, so siblings at the same depth share one parent.
            items += ParsedItem(
                topic = topic,
                parent = if (isChild) lastTopTopic else subject,
                duration = explicit,
            )
            if (!isChild) { lastTopIndent = indent; lastTopTopic = topic }
        }
        flush()
        // Blocks are renumbered from 0 in order, so headers "Week 3" and "Week 5" end up with
        // indexes 0 and 1.
        return ParsedPlan(blocks.mapIndexed { i, b -> b.copy(index = i) })
    }

    /** Stable identity for an item: normalized parent and topic, capped at 120 chars. */
    fun fingerprint(topic: String, parent: String = ""): String =
        Fuzzy.normalize(if (parent.isBlank()) topic else "$parent $topic").take(120)

    // --- header grammar ---

    private data class Header(
        val label: String,
        val unit: BlockUnit,
        val number: Int?,
        val spanDays: Int?,
        val calendarMonth: Int?,
    )

    private fun matchHeader(line: String): Header? {
        val t = line.trim().trimStart(*charArrayOf('#', '>')).trim()
        val s = t.trimStart(*BULLETS.toCharArray()).trim()
        if (s.isEmpty()) return null
        val hadColon = s.contains(':')
        // Bulleted lines are items unless a colon marks them as headers.
        if (isBulleted(t) && !hadColon) return null

        // The duration is read from the whole text. head keeps the part before the first colon
        // with its duration tags blanked, falling back to s if that leaves nothing, so "Week 2 (7
        // days): Algebra" gives head "Week 2" and spanDays 7.
        val duration = extractDuration(s)
        val head = s.substringBefore(':').replace(DURATION, " ").trim().ifEmpty { s }
        val words = Fuzzy.tokens(head)
        // A line with more than 8 words is too long to be a header and stays an item.
        if (words.isEmpty() || words.size > 8) return null

        // Look for a unit word among the first four words.
        var unit: BlockUnit? = null
        var calendarMonth: Int? = null
        // The first of the first four words that matches decides the unit, checked in the order
        // month, week, day, phase. A calendar month name is tried only when a word matches none of
        // these.
        for (w in words.take(4)) {
            when {
                Fuzzy.matchesAny(w, MONTH_WORDS) -> unit = BlockUnit.MONTH
                Fuzzy.matchesAny(w, WEEK_WORDS) -> unit = BlockUnit.WEEK
                Fuzzy.matchesAny(w, DAY_WORDS) -> unit = BlockUnit.DAY
                Fuzzy.matchesAny(w, PHASE_WORDS) -> unit = BlockUnit.PHASE
                else -> { val c = calendarMonthOf(w); if (c != null) { unit = BlockUnit.MONTH; calendarMonth = c } }
            }
            if (unit != null) break
        }
        val u = unit ?: return null

        // Without a number, a calendar month or a colon, the line stays an item.
        val number = words.firstNotNullOfOrNull { numberOf(it) }
        if (number == null && calendarMonth == null && !hadColon) return null

        // Surrounding punctuation is trimmed from the label. If nothing remains, a label such as
        // "week 3" is built from the unit and the number.
        val label = head.trim().trim(*"-–—·•*#=|.,;".toCharArray()).trim().ifEmpty {
            "${u.name.lowercase()} ${number ?: ""}".trim()
        }
        return Header(label, u, number, duration, calendarMonth)
    }

    private fun calendarMonthOf(word: String): Int? {
        // Full month names are compared fuzzily before short names are compared exactly, and the
        // result is a month from 1 to 12.
        CALENDAR_MONTHS.forEachIndexed { i, full -> if (Fuzzy.matchesWord(word, full)) return i + 1 }
        CALENDAR_SHORT.forEachIndexed { i, short -> if (word == short) return i + 1 }
        return null
    }

    private fun numberOf(word: String): Int? {
        ORDINALS[word]?.let { return it }
        // Leading digits are read, so "3rd" gives 3.
        word.takeWhile { it.isDigit() }.let { if (it.isNotEmpty()) return it.toIntOrNull() }
        // Only words made entirely of the letters i, v and x are looked up as Roman numerals.
        if (word.all { it in "ivx" }) ROMANS[word]?.let { return it }
        return null
    }

    // --- items ---

    /** Cleans a line into an item topic; null when nothing usable is left. */
    private fun cleanTopic(line: String): String? {
        var t = line.trim()
        t = t.trimStart(*"#>-*+•·–—".toCharArray()).trim()
        // Removes a leading checkbox such as "[ ]" or "[x]".
        t = t.replace(Regex("""^\[[ \u00a0xX]?]\s*"""), "")
        t = t.replace(NUMBERED, "")
        t = t.replace(DURATION, " ")
        // Duration tags were replaced by a space, and this step removes any empty brackets left
        // behind, so "Read (   )" becomes "Read".
        t = t.replace(Regex("""\(\s*\)|\[\s*]"""), "")
        t = t.trim().trim(*"-–—:·•*#|.,;".toCharArray()).trim().replace(Regex("""\s+"""), " ")
        if (t.isEmpty()) return null
        // Returns null when Fuzzy.tokens finds no word in what remains. Surviving topics are
        // capped at 160 characters.
        if (Fuzzy.tokens(t).isEmpty()) return null
        return t.take(160)
    }

    /** Duration in days from the first duration tag in the text, capped at 400. */
    private fun extractDuration(text: String): Int? {
        val m = DURATION.find(text) ?: return null
        val n = m.groupValues[1].toIntOrNull() ?: return null
        // A count of zero gives no duration.
        if (n <= 0) return null
        val u = m.groupValues[2].lowercase()
        // Units starting with "w" or "haft" count as 7 days, units starting with "m" count as 30,
        // and anything else counts as single days, including "din". For example, "2 months" gives
        // 60, and "15 months" gives 450, which the cap turns into 400.
        val mult = when {
            u.startsWith("w") || u.startsWith("haft") -> 7
            u.startsWith("m") -> 30
            else -> 1
        }
        return (n * mult).coerceAtMost(400)
    }
}

/*
 * Reshapes plain note text without any model: it tidies lines, converts between bulleted,
 * numbered, plain and checklist forms, splits comma-separated spoken lists into lines, and derives
 * titles and reading time. Most converters split on '\n' and map each line on its own, so blank
 * lines keep their positions. toChecklist runs splitEnumerations first, and toNumbered and
 * toChecklist call toPlainLines to strip existing markers before adding their own. Titles come
 * either from vocabulary scoring over checklist text or from the first usable line, and no state
 * is kept between calls.
 */
package com.ixranex.nothingnotes.ai

/**
 * Deterministic writing tools that need no AI model. Each helper is a pure
 * function of its input.
 */
object TextTools {

    /**
     * Marker characters are tested as a leading char and stripped with trimStart, so a run such as
     * "-* item" loses every marker.
     */
    private val BULLETS = "•-*·+"
    /**
     * Matches one to three digits followed by '.' or ')' at line start, e.g. "12) ", so a
     * four-digit lead such as "2024." does not count as numbered.
     */
    private val NUMBERED = Regex("""^\d{1,3}[.)]\s*""")
    /**
     * Captures a sentence mark, the whitespace after it and a lowercase letter, so
     * capitaliseSentences can upper-case that letter and leave a single space.
     */
    private val SENTENCE_END = Regex("""([.!?])\s+(\p{Ll})""")
    /**
     * Matches a leading box holding a space, a non-breaking space, x, X or nothing; a line that
     * matches already carries a state.
     */
    private val CHECKED = Regex("""^\s*\[[ \u00a0xX]?]""")

    /** Make a line look like what the user would have written by hand. */
    fun tidy(text: String): String {
        val out = ArrayList<String>()
        // CRLF and lone CR become LF before splitting, so all three line-end styles give the same
        // lines.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        for (raw in lines) {
            var line = raw.trim()
            if (line.isEmpty()) {
                // A blank is added only after a non-empty output line, so runs of blank lines
                // shrink to one.
                if (out.lastOrNull()?.isNotEmpty() == true) out.add("")
                continue
            }
            // Digit-led lines can never start with a bullet character, so a numbered line is
            // always written without a bullet.
            val numbered = NUMBERED.find(line)

            val bullet = line.first() in BULLETS.toSet()
            if (bullet) line = line.trimStart { it in BULLETS }.trim()

            // Whitespace runs collapse, space before punctuation is removed, and a space is put
            // after , ; : ! ? when a letter follows; '.' gets no space, so "milk ,eggs" becomes
            // "milk, eggs" while "e.g" stays as it is.
            line = line
                .replace(Regex("""\s+"""), " ")
                .replace(Regex("""\s+([,.;:!?])"""), "$1")
                .replace(Regex("""([,;:!?])(\p{L})"""), "$1 $2")
                .replace(Regex(""), "")
                .trim()
            line = capitaliseSentences(line)
            // Bullet lines get one uniform "• " marker; all other lines keep their cleaned text.
            out.add(if (numbered != null || !bullet) line else "• " + line)
        }
        // Trim empty edges but preserve interior blank lines the user made.
        while (out.firstOrNull() == "") out.removeAt(0)
        while (out.lastOrNull() == "") out.removeAt(out.lastIndex)
        return out.joinToString("\n")
    }

    /**
     * Turn every line into a bullet. Lines that already start with a bullet are
     * normalised rather than double-marked, and numbered lines are kept.
     */
    fun toBullets(text: String): String =
        text.split('\n').joinToString("\n") { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> ""
                // All leading markers are stripped before "• " is added, so "- item" and "•• item"
                // both become "• item".
                line.first() in BULLETS.toSet() ->
                    "• " + line.trimStart { it in BULLETS }.trim()
                NUMBERED.containsMatchIn(line) -> line
                else -> "• " + line
            }
        }

    /**
     * Strips a leading bullet run or number prefix from each line and leaves blank lines blank; a
     * number after a bullet stays.
     */
    fun toPlainLines(text: String): String =
        text.split('\n').joinToString("\n") { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> ""
                line.first() in BULLETS.toSet() ->
                    line.trimStart { it in BULLETS }.trim()
                else -> NUMBERED.replace(line, "")
            }
        }

    /**
     * n counts only non-empty lines, so "a\n\nb" becomes "1. a\n\n2. b"; old markers are stripped
     * first, so "3. x" is renumbered "1. x".
     */
    fun toNumbered(text: String): String {
        var n = 0
        return text.split('\n').joinToString("\n") { raw ->
            val line = toPlainLines(raw).trim()
            if (line.isEmpty()) "" else "${++n}. $line"
        }
    }

    /**
     * Splits a line into one item per line. Only splits when the shape is
     * clearly a list of short items, so ordinary sentences survive intact.
     */
    fun splitEnumerations(text: String): String =
        text.split('\n').joinToString("\n") { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@joinToString ""
            // The box, bullet or number prefix is removed before splitting; when the line is
            // split, the prefix does not appear in the output.
            val prefix = Regex("""^(\[[ \u00a0xX]?]|[•\-*·+]|\d{1,3}[.)])""").find(line)?.groupValues?.get(1) ?: ""
            val body = line.removePrefix(prefix).trim()
            // Splits on commas or semicolons, removes a leading connector from each part and drops
            // empty parts.
            val parts = Regex("""\s*[,;]\s*""")
                .split(body)
                .map { stripConnector(it.trim()) }
                .filter { it.isNotEmpty() }
            // An item of up to six space-separated words counts as short.
            val shortItems = parts.count { it.split(" ").size <= 6 }
            // Needs at least two parts, every part at most nine words, at least 60% short parts,
            // no '.', and a body under 320 chars; "milk, eggs, and bread" gives three short parts
            // (3*10 >= 3*6), so it splits into three lines.
            val listLike = parts.size >= 2
                && parts.all { it.split(" ").size <= 9 }
                && shortItems * 10 >= parts.size * 6
                && parts.none { it.contains('.') }
                && body.length < 320
            // A line that is not list-like is returned trimmed with its prefix intact.
            if (listLike) parts.joinToString("\n") else line
        }

    // Connector words that open an item of a spoken list.
    private val CONNECTOR = Regex(
        """^(?:then|phir|uske\s+baad|baad\s+me|after\s+that|aur|and|also|fir)\s+""",
        RegexOption.IGNORE_CASE
    )

    private fun stripConnector(part: String): String {
        // Falls back to the trimmed part when removing the connector would leave nothing.
        val stripped = CONNECTOR.replace(part, "").trim()
        return stripped.ifEmpty { part.trim() }
    }

    /** Add empty boxes to lines that do not already carry a state. */
    fun toChecklist(text: String): String =
        splitEnumerations(text).split('\n').joinToString("\n") { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> ""
                // Lines that already have a box are kept; the rest lose any bullet or number and
                // gain a box holding a non-breaking space, one per item after splitEnumerations.
                CHECKED.containsMatchIn(line) -> line
                else -> "[\u00a0] " + toPlainLines(line).trim()
            }
        }

    /** Pick a title for an untitled list from the words it contains. */
    fun guessListTitle(text: String): String {
        // Distinct lowercase runs of letters or digits, at least two chars long; as a set, a
        // repeated word counts once.
        val words = text.lowercase()
            .split(Regex("""[^\p{L}\p{N}]+"""))
            .filter { it.length > 1 }
            .toSet()
        if (words.isEmpty()) return ""
        fun hits(vocab: Set<String>) = words.count { it in vocab }
        // Each category counts how many distinct words fall in its vocabulary; a word listed in
        // two sets, such as "shirt", scores for both.
        val scores = listOf(
            "Shopping list" to hits(SHOPPING),
            "" to hits(TASKS),
            "Packing list" to hits(PACKING),
            "Subjects" to hits(SUBJECTS)
        )
        // maxByOrNull keeps the first of tied entries, so list order settles ties and "Shopping
        // list" wins them.
        val best = scores.maxByOrNull { it.second } ?: return ""
        if (best.second == 0) return ""
        // A single matching word is weak evidence unless the list is short.
        val items = text.split('\n').count { it.isNotBlank() }.coerceAtLeast(1)
        // Worked case: one hit in a five-line list gives "", while one hit in a two-line list
        // gives the title.
        return if (best.second >= 2 || (best.second == 1 && items <= 3)) best.first else ""
    }

    private val SUBJECTS = setOf("maths", "math", "mathematics", "ganit", "english", "angrezi",
        "hindi", "physics", "chemistry", "biology", "science", "vigyan", "history",
        "itihas", "geography", "bhugol", "sanskrit", "economics", "commerce",
        "accounts", "computer", "", "civics", "algebra", "geometry", "calculus",
        "syllabus", "chapter", "revision", "exam", "test", "homework", "assignment",
        "lecture", "subject", "subjects")

    private val SHOPPING = setOf("gobi", "tamatar", "tamaatar", "nimbu", "", "hara",
        "ande", "anda", "doodh", "atta", "chawal", "", "daal", "", "chini",
        "namak", "aloo", "", "paneer", "", "", "", "mirchi", "adrak",
        "lehsun", "haldi", "jeera", "masala", "kela", "", "angoor", "",
        "santra", "papita", "milk", "eggs", "", "rice", "flour", "sugar",
        "salt", "", "onion", "potato", "tomato", "lemon", "coriander",
        "butter", "curd", "cheese", "apple", "banana", "grapes", "mango",
        "orange", "vegetables", "fruits", "grocery", "groceries", "bread",
        "makkhan", "maggi", "biscuit", "chai", "coffee", "juice", "water", "pani",
        "fish", "machhli", "chicken", "murga", "mutton", "keema", "prawns", "meat",
        "bandage", "medicine", "dawa", "dawai", "tablet", "tablets", "",
        "ointment", "cream", "mask", "sanitizer", "dettol", "cotton", "balm",
        "soap", "sabun", "shampoo", "toothpaste", "brush", "razor", "shave",
        "shaving", "blade", "", "deodorant", "perfume", "lotion", "powder",
        "tissue", "tissues", "napkin", "", "pads", "diaper", "dress",
        "shirt", "tshirt", "jeans", "kurta", "saree", "socks", "towel", "kapde",
        "chappal", "shoes", "bedsheet", "pillow", "detergent", "surf", "phenyl",
        "broom", "", "bulb", "battery", "batteries", "matchbox", "tray",
        "packet", "", "litre", "liter", "dozen", "pack", "bottle",
        "gram", "grams", "half", "quarter")

    private val TASKS = setOf("call", "phone", "email", "mail", "send", "pay", "bill",
        "book", "submit", "reply", "remind", "fix", "check", "meeting",
        "appointment", "renew", "pick", "drop", "collect", "return", "deposit",
        "print", "karna", "karni", "", "", "dena", "lena", "leni",
        "laana", "lana", "bulana", "milna", "jana", "jaana", "", "banana",
        "boil", "office", "market", "shop", "bazaar", "", "bank", "school",
        "college", "station", "chemist", "medical", "subah", "raat", "shaam",
        "dopahar")

    private val PACKING = setOf("shirt", "pants", "socks", "shoes", "charger", "cable",
        "passport", "ticket", "towel", "toothbrush", "toothpaste", "shampoo",
        "jacket", "", "laptop", "adapter", "kapde", "chappal", "kambal")

    /** Titles the app writes itself — safe to replace, unlike a user's title. */
    val AUTO_TITLES = setOf("Shopping list", "", "Packing list", "Subjects")

    /**
     * Trims the title and ignores case when comparing.
     */
    fun isAutoTitle(title: String): Boolean =
        AUTO_TITLES.any { it.equals(title.trim(), ignoreCase = true) }

    /** First meaningful words as a title. */
    fun suggestTitle(text: String, maxChars: Int = 48): String {
        // Only text with two or more box lines tries a vocabulary title; with fewer lines, or when
        // no guess is found, the first usable line is used.
        if (text.lineSequence().count { CHECKED.containsMatchIn(it) } >= 2) {
            val guess = guessListTitle(text)
            if (guess.isNotBlank()) return guess
        }
        // Markers are stripped and lines of one char or fewer are skipped.
        val lines = text.split('\n')
            .map { toPlainLines(it).trim().trim(*charArrayOf()) }
            .filter { it.length > 1 }
        val first = lines.firstOrNull() ?: return ""
        val clean = first.replace(Regex("""\s+"""), " ")
        if (clean.length <= maxChars) return clean
        // With maxChars 48, a last space at index 30 cuts there, while one at 10 (not past 24)
        // leaves a hard cut at 48 chars.
        val cut = clean.take(maxChars)
        val space = cut.lastIndexOf(' ')
        return (if (space > maxChars / 2) cut.take(space) else cut).trim() + ""
    }

    /** Rough reading time from word count, at 200 words per minute. */
    fun readMinutes(text: String): Int {
        val words = text.split(Regex("""\s+""")).count { it.isNotBlank() }
        // Ceiling division: 1 word gives 1 minute, 200 gives 1, 201 gives 2, and empty text gives
        // 0.
        return if (words == 0) 0 else ((words + 199) / 200).coerceAtLeast(1)
    }

    private fun capitaliseSentences(line: String): String {
        if (line.isEmpty()) return line
        val sb = StringBuilder(line)
        // The first letter is upper-cased even after digits or punctuation, so "2 apples" becomes
        // "2 Apples".
        val first = sb.indexOfFirst { it.isLetter() }
        if (first >= 0) sb[first] = sb[first].uppercaseChar()
        return SENTENCE_END.replace(sb.toString()) { m ->
            m.groupValues[1] + " " + m.groupValues[2].uppercase()
        }
    }
}

package com.ixranex.nothingnotes.util

/**
 * Plain converters between Markdown files (folder sync, see data.Vault) and the note HTML the rich
 * editor writes: one `<p>` per line (`<p><br></p>` for a blank one), `<h1>`–`<h6>`, `<ul>`/`<ol>`
 * with `<li>`, `<b>`/`<strong>`, `<i>`/`<em>`, `<u>` and `<a href>`. Checklist lines ("[ ] milk",
 * see [Checklist]) are Markdown task items ("- [ ] milk"). A file read and written back unchanged
 * keeps its text; only the spelling of marks is normalised ("__a__" → "**a**", "* a" → "- a").
 */
object Markdown {

    private val HEADING = Regex("^(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*$")
    private val TASK = Regex("^\\s*[-*+]\\s+\\[([ xX]?)]\\s*(.*)$")
    private val BULLET = Regex("^(\\s*)[-*+]\\s+(.*)$")
    private val NUMBERED = Regex("^(\\s*)\\d{1,9}[.)]\\s+(.*)$")
    private val BOX = Regex("^\\[([ xX]?)]\\s*(.*)$")
    private val TAG = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>")
    private val HREF = Regex("href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE)
    private val NEWLINE = Regex("\\s*\n\\s*")

    /** Inline marks, in the order they are applied: links, bold, italic. */
    private val INLINE = listOf(
        Regex("(?<!!)\\[([^\\[\\]]+)]\\(([^()\\s]+)\\)") to "<a href=\"$2\">$1</a>",
        Regex("\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*") to "<b>$1</b>",
        Regex("(?<!\\w)__(?=\\S)(.+?)(?<=\\S)__(?!\\w)") to "<b>$1</b>",
        Regex("(?<![*\\w])\\*(?=[^\\s*])(.+?)(?<=[^\\s*])\\*(?![*\\w])") to "<i>$1</i>",
        Regex("(?<!\\w)_(?=[^\\s_])(.+?)(?<=[^\\s_])_(?!\\w)") to "<i>$1</i>",
    )

    /** The note's title as the file gives it: its first "# heading", or "" so the caller names it
     *  after the file. */
    fun titleOf(md: String): String =
        md.lines().firstNotNullOfOrNull { line ->
            HEADING.find(line)?.takeIf { it.groupValues[1] == "#" }?.groupValues?.get(2)
        }?.replace("**", "")?.replace("__", "")?.trim().orEmpty()

    /** Markdown to note HTML, line by line. */
    fun toHtml(md: String): String {
        val out = StringBuilder()
        var list: String? = null   // "ul" or "ol" while a list is open
        fun close() { list?.let { out.append("</$it>") }; list = null }
        for (line in md.replace("\r\n", "\n").trimEnd('\n').split('\n')) {
            val heading = HEADING.find(line)
            val task = TASK.find(line)
            val item = BULLET.find(line)?.let { "ul" to it } ?: NUMBERED.find(line)?.let { "ol" to it }
            when {
                heading != null -> {
                    close()
                    val n = heading.groupValues[1].length
                    out.append("<h$n>").append(inlineHtml(heading.groupValues[2])).append("</h$n>")
                }
                task != null -> {
                    close()
                    val box = if (task.groupValues[1].isBlank()) Checklist.EMPTY_BOX else Checklist.DONE_BOX
                    out.append("<p>").append(box).append(' ').append(inlineHtml(task.groupValues[2])).append("</p>")
                }
                item != null -> {
                    if (list != item.first) { close(); list = item.first; out.append("<${item.first}>") }
                    out.append("<li>").append(inlineHtml(item.second.groupValues[2])).append("</li>")
                }
                // A list is closed by one blank line, which fromHtml writes back after it.
                line.isBlank() && list != null -> close()
                line.isBlank() -> out.append("<p><br></p>")
                else -> { close(); out.append("<p>").append(inlineHtml(line)).append("</p>") }
            }
        }
        close()
        return out.toString()
    }

    /** Note HTML to Markdown: one line per paragraph, list item or heading. */
    fun fromHtml(html: String): String {
        if ('<' !in html) return html   // a note kept as plain text
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        val lists = ArrayDeque<IntArray>()   // per open list: [ordered (1/0), items so far]
        var href = ""
        fun flush() {
            val text = line.toString().replace('\u00a0', ' ')
            line.setLength(0)
            if (text.isEmpty()) return
            // A "<br>" alone is a blank line; more "<br>"s split the paragraph into lines.
            for (part in (if (text == "\n") listOf("") else text.removeSuffix("\n").split('\n'))) {
                val box = BOX.find(part)
                lines += if (box == null) part.trimEnd()
                else "- [${if (box.groupValues[1].isBlank()) " " else "x"}] ${box.groupValues[2]}".trimEnd()
            }
        }
        fun text(raw: String) {
            // Line breaks in the source are spaces; whitespace between tags alone is layout.
            if (!(raw.isBlank() && '\n' in raw)) line.append(raw.replace(NEWLINE, " ").decodeEntities())
        }
        var at = 0
        for (tag in TAG.findAll(html)) {
            text(html.substring(at, tag.range.first))
            at = tag.range.last + 1
            val (slash, rawName, attrs) = tag.destructured
            val name = rawName.lowercase()
            val closing = slash.isNotEmpty()
            when (name) {
                // An empty paragraph is a blank line, as "<p><br></p>" is.
                "p" -> if (closing && line.isEmpty()) lines += "" else flush()
                "div" -> flush()
                "br" -> line.append('\n')
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    flush()
                    if (!closing) line.append("#".repeat(name[1] - '0')).append(' ')
                }
                "ul", "ol" -> {
                    flush()
                    if (!closing) lists.addLast(intArrayOf(if (name == "ol") 1 else 0, 0))
                    else { lists.removeLastOrNull(); if (lists.isEmpty()) lines += "" }
                }
                "li" -> {
                    flush()
                    val list = lists.lastOrNull()
                    if (!closing && list != null) {
                        line.append("  ".repeat(lists.size - 1))
                        line.append(if (list[0] == 1) "${++list[1]}. " else "- ")
                    }
                }
                "b", "strong" -> line.append("**")
                "i", "em" -> line.append('*')
                "u" -> line.append(if (closing) "</u>" else "<u>")
                "a" -> if (!closing) {
                    href = HREF.find(attrs)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }.orEmpty()
                    line.append('[')
                } else line.append("](").append(href.decodeEntities()).append(')')
            }
        }
        text(html.substring(at))
        flush()
        while (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
        return lines.joinToString("\n")
    }

    /** Escapes the text, then turns links, bold and italic marks into tags. */
    private fun inlineHtml(md: String): String = INLINE.fold(
        md.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("&lt;u&gt;", "<u>").replace("&lt;/u&gt;", "</u>"),
    ) { text, (regex, tag) -> regex.replace(text, tag) }
}

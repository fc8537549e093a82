package com.ixranex.nothingnotes.util

import com.mohamedrejeb.ksoup.entities.KsoupEntities

/** Comments, doctypes and element tags; group 1 marks a closing tag, group 2 is the name. */
private val HTML_TAG =
    Regex("""<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)\b[^>]*>""", RegexOption.DOT_MATCHES_ALL)
/** A source line break with the blanks around it: layout only, as in a browser. */
private val SOURCE_BREAK = Regex("""[ \t]*\r?\n\s*""")
private val HTML_ENTITY = Regex("""&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);""")
private val BLOCK_TAGS = setOf(
    "p", "div", "li", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6",
    "blockquote", "pre", "hr", "table", "tr",
)
/** Non-breaking spaces become plain ones; the bracket names are the checkbox and link forms. */
private val NAMED_ENTITIES = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
    "lsqb" to "[", "lbrack" to "[", "rsqb" to "]", "rbrack" to "]",
)

/**
 * Note HTML as plain text: one line per paragraph, list item, heading or `<br>`, tags dropped and
 * entities decoded. A `<br>` that ends its block adds no line of its own, so the `<p>…</p>` and
 * `<p><br></p>` lines Checklist writes come back one for one. Text holding no tag keeps its own
 * line breaks.
 */
fun htmlToPlain(html: String): String {
    val tags = HTML_TAG.findAll(html).toList()
    if (tags.isEmpty()) return html.decodeEntities()
    val out = StringBuilder()
    var blockStart = 0   // where the innermost open block's text began
    var afterBr = -1     // out.length right after the last <br>
    fun softBreak() { if (out.isNotEmpty() && out.last() != '\n') out.append('\n') }
    fun text(raw: String) {
        // A source line break is a space, or nothing at the start of a line.
        var s = raw.replace(SOURCE_BREAK, "\n")
        if (out.isEmpty() || out.last() == '\n') s = s.trimStart('\n')
        out.append(s.replace('\n', ' ').decodeEntities())
    }
    var last = 0
    for (m in tags) {
        text(html.substring(last, m.range.first))
        last = m.range.last + 1
        val name = m.groupValues[2].lowercase()
        when {
            name == "br" -> { out.append('\n'); afterBr = out.length }
            name !in BLOCK_TAGS -> Unit
            m.groupValues[1].isEmpty() -> { softBreak(); blockStart = out.length }
            out.length == blockStart -> out.append('\n')   // an empty block is a blank line
            out.length != afterBr -> softBreak()
        }
    }
    text(html.substring(last))
    return out.removeSuffix("\n").toString()
}

/** Extension form of [htmlToPlain]; its own JVM name keeps it apart from the function's. */
@JvmName("htmlToPlainOf")
fun String.htmlToPlain(): String = htmlToPlain(this)

/**
 * Decodes `&amp;`-style named entities and `&#NN;` / `&#xNN;` numeric ones; the other HTML5 names the
 * editor writes (`&lpar;`, …) by its own entity table; unknown ones stay.
 */
fun String.decodeEntities(): String {
    if ('&' !in this) return this
    return HTML_ENTITY.replace(this) { m ->
        val body = m.groupValues[1]
        val code = when {
            body.startsWith("#x", ignoreCase = true) -> body.substring(2).toIntOrNull(16)
            body.startsWith("#") -> body.substring(1).toIntOrNull()
            else -> return@replace NAMED_ENTITIES[body] ?: KsoupEntities.decodeHtml(m.value)
        }
        when {
            code == 160 -> " "
            code == null || code == 0 || !Character.isValidCodePoint(code) -> m.value
            else -> String(Character.toChars(code))
        }
    }
}

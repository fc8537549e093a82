package com.ixranex.nothingnotes.ui.planner

import com.ixranex.nothingnotes.util.htmlToPlain

/**
 * Uses the trimmed title if present, otherwise the first non-blank line of the note's
 * plain text (stripped of bullet and dash markers), capped at 40 characters.
 */
internal fun planName(title: String?, content: String?): String {
    title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    // A null or empty body has no non-blank line, so the name falls back to "Untitled".
    val firstLine = htmlToPlain(content.orEmpty()).lineSequence()
        .map { it.trim().trim('•', '*', '-', '–', '—', '·', ':', ' ') }
        .firstOrNull { it.isNotBlank() }
    return firstLine?.take(40) ?: "Untitled"
}

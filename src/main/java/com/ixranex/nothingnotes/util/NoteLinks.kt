/*
 * Finds double-bracket links in note text and matches them to notes by trimmed, lowercased title.
 * find scans plain text; hasLinks runs a cheap substring test on the stored HTML before converting
 * it and running the regex. resolve and backlinks compare titles the same way, and linkText builds
 * the bracket form that find later reads back.
 */
package com.ixranex.nothingnotes.util

import com.ixranex.nothingnotes.data.Note

/**
 * `[[wiki links]]` in the body text. Resolution is by title.
 */
object NoteLinks {

    /**
     * The captured title is 1 to 80 characters with no square brackets, so a longer title or one
     * holding a bracket never matches as a link.
     */
    private val LINK = Regex("""\[\[([^\[\]]{1,80})]]""")

    data class Link(
        val title: String,
        /** Range in the plain text, including the brackets. */
        val range: IntRange,
    )

    /**
     * Titles are trimmed after matching, so "[[   ]]" matches the regex but is dropped by the
     * blank filter, while its range still spans the brackets.
     */
    fun find(plain: String): List<Link> = LINK.findAll(plain)
        .map { Link(it.groupValues[1].trim(), it.range) }
        .filter { it.title.isNotBlank() }
        .toList()

    /**
     * Cheap string test over the stored HTML, covering the plain brackets and their
     * HTML-entity forms.
     */
    fun mightHaveLinks(html: String): Boolean =
        html.contains("[[") ||
            html.contains("lsqb") ||
            html.contains("lbrack") ||
            html.contains("#91")

    /**
     * Whether [html] holds any closed link. The cheap test runs first.
     */
    fun hasLinks(html: String): Boolean =
        mightHaveLinks(html) && LINK.containsMatchIn(htmlToPlain(html))

    /** The note a link points at: an exact title match, else the first one it prefixes. */
    fun resolve(title: String, notes: List<Note>): Note? {
        // An exact match wins over a prefix match wherever it sits in the list: for "plan", a note
        // titled "Planner" is returned only when no note is titled "plan".
        val wanted = title.trim().lowercase()
        // Without this, a blank title would prefix-match every note and return the first one.
        if (wanted.isEmpty()) return null
        return notes.firstOrNull { it.title.trim().lowercase() == wanted }
            ?: notes.firstOrNull { it.title.trim().lowercase().startsWith(wanted) }
    }

    /** Notes whose content links to [note] by title. */
    fun backlinks(note: Note, notes: List<Note>): List<Note> {
        val title = note.title.trim().lowercase()
        // find never yields a blank title, so a blank-titled note can have no backlinks, and
        // returning early skips parsing every note.
        if (title.isEmpty()) return emptyList()
        return notes.filter { other ->
            other.id != note.id && find(htmlToPlain(other.content)).any {
                it.title.trim().lowercase() == title
            }
        }
    }

    /** What gets inserted when the user picks a note to link. */
    fun linkText(title: String): String = "[[${title.trim()}]]"
}

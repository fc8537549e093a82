/*
 * Tests the `[[title]]` link helpers as pure functions over strings and Note values: finding links
 * with their ranges, checking stored html, and resolving titles to notes and backlinks.
 */
package com.ixranex.nothingnotes.editor

import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.NoteLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** `[[title]]` links: how they are read from a note, and which notes they reach. */
class NoteLinksTest {

    @Test
    fun findReadsClosedLinksWithTheirRanges() {
        // Inner text is trimmed. Blank, nested-bracket and unclosed links are dropped.
        val links = NoteLinks.find("See [[Plan]] and [[ Budget ]], not [[   ]] or [[a]b]] or [[open")
        assertEquals(listOf("Plan", "Budget"), links.map { it.title })
        // "See " is 4 characters, and the 8-character link ends at 4 + 8 - 1 = 11.
        assertEquals(4..11, links[0].range)
        assertEquals(listOf("Trip notes"), NoteLinks.find(NoteLinks.linkText("  Trip notes ")).map { it.title })
    }

    @Test
    fun hasLinksReadsTheStoredHtml() {
        // The brackets may be stored as html entities and still count.
        assertTrue(NoteLinks.hasLinks("<p>&#91;&#91;Plan&#93;&#93;</p>"))
        assertTrue(NoteLinks.hasLinks("<p>go to [[Plan]]</p>"))
        assertFalse(NoteLinks.hasLinks("<p>[[Plan</p>"))
        assertFalse(NoteLinks.hasLinks("<p>no links</p>"))
    }

    @Test
    fun resolvePrefersAnExactTitle() {
        val planner = Note(id = 1, title = "Planner")
        val plan = Note(id = 2, title = " Plan ")
        // Matching trims and ignores case. An exact title wins over "Planner", which is used only
        // when nothing matches exactly.
        assertEquals(plan, NoteLinks.resolve("plan", listOf(planner, plan)))
        assertEquals(planner, NoteLinks.resolve("PLAN", listOf(planner)))
        assertNull(NoteLinks.resolve("  ", listOf(planner, plan)))
        assertNull(NoteLinks.resolve("Zed", listOf(planner, plan)))
    }

    @Test
    fun backlinksAreTheOtherNotesLinkingByTitle() {
        val target = Note(id = 1, title = "Plan", content = "<p>[[Plan]]</p>")
        val linking = Note(id = 2, title = "A", content = "<p>see [[ PLAN ]]</p>")
        val other = Note(id = 3, title = "B", content = "<p>[[Planner]]</p>")
        // The target's own link and the [[Planner]] link do not count. A blank title has no
        // backlinks.
        assertEquals(listOf(linking), NoteLinks.backlinks(target, listOf(target, linking, other)))
        assertEquals(emptyList<Note>(), NoteLinks.backlinks(Note(id = 4, title = " "), listOf(linking)))
    }
}

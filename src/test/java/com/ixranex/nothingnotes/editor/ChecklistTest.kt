/*
 * Unit tests of Checklist over note HTML, run on the plain JVM with no Android runner. An item is
 * a row that starts with a box, either [ ] or [x]. The box may be written plainly, as entities or
 * inside inline tags, and in text without tags each line is a row. A box in the middle of a row is
 * text. The indexes passed to toggle, setDone, add, remove and move count items only. Rows of
 * plain text above and below the list are left alone and are read back through surrounds.
 */
package com.ixranex.nothingnotes.editor

import com.ixranex.nothingnotes.util.Checklist
import org.junit.Assert.assertEquals
import org.junit.Test

/** Checklist mode's rules over note HTML: which box a row ticks, and how rows are added, removed and moved. */
class ChecklistTest {

    /**
     * done and texts reduce a document to its items' ticks and texts, so each assert compares
     * short lists.
     */
    private fun done(html: String) = Checklist.items(html).map { it.done }
    private fun texts(html: String) = Checklist.items(html).map { it.text }

    @Test
    fun tickingTheNthRowTicksTheNthItemPastAMidLineBox() {
        // Row one has only a mid-line box and is not an item. Row two's leading box holds a
        // no-break space and still counts. So item 0 is "buy a [ ] box" and item 1 is milk.
        val html = "<p>Pack a [ ] tent</p><p>[\u00a0] buy a [ ] box</p><p>[ ] milk</p>"
        assertEquals(listOf("buy a [ ] box", "milk"), texts(html))

        // Toggling index 1 ticks milk. A second toggle of the result clears it again.
        val ticked = Checklist.toggle(html, 1)
        assertEquals(listOf(false, true), done(ticked))
        // The boxes inside the text are text, and stay as written.
        assertEquals("<p>Pack a [ ] tent</p><p>[\u00a0] buy a [ ] box</p><p>[x] milk</p>", ticked)
        assertEquals(listOf(false, false), done(Checklist.toggle(ticked, 1)))

        // Index 0 is the no-break-space row, and only its box is ticked.
        assertEquals(listOf(true, false), done(Checklist.toggle(html, 0)))
    }

    @Test
    fun boxesWrittenAsEntitiesOrOnTheirOwnLinesCount() {
        // &#91;&nbsp;&#93; spells [ ] in entities, and the ticked box is written back as plain
        // [x].
        assertEquals("<p>[x] a</p>", Checklist.toggle("<p>&#91;&nbsp;&#93; a</p>", 0))
        assertEquals("<ul><li><b>[x]</b> a</li></ul>", Checklist.toggle("<ul><li><b>[ ]</b> a</li></ul>", 0))
        // Text with no tags keeps its own lines.
        assertEquals("see [ ] here\n[x] one", Checklist.toggle("see [ ] here\n[ ] one", 0))
    }

    @Test
    fun setDoneAndSetAllTouchOnlyItems() {
        // Row one is a single item, "a [ ] b", because its second box is text.
        val html = "<p>[ ] a [ ] b</p><p>[x] c</p>"
        assertEquals(listOf(true, true), done(Checklist.setDone(html, 0, true)))
        // Setting an already ticked item to done leaves it ticked.
        assertEquals(listOf(false, true), done(Checklist.setDone(html, 1, true)))

        val all = Checklist.setAll(html, true)
        assertEquals(listOf(true, true), done(all))
        assertEquals(listOf("a [ ] b", "c"), texts(all))
        assertEquals(listOf(false, false), done(Checklist.setAll(html, false)))
    }

    /**
     * Two items between an Intro line and an Outro line, shared by the tests below.
     */
    private val note = "<p>Intro</p><p>[ ] a</p><p>[x] b</p><p>Outro</p>"

    @Test
    fun addPutsTheNewItemAtItsIndex() {
        assertEquals(listOf("first", "a", "b"), texts(Checklist.add(note, 0, "first")))
        // The added text is trimmed, so " mid " becomes mid.
        assertEquals(listOf("a", "mid", "b"), texts(Checklist.add(note, 1, " mid ")))
        // Past the last item it follows the last item, ahead of the text below the list.
        val end = Checklist.add(note, 2, "end")
        assertEquals(listOf("a", "b", "end"), texts(end))
        assertEquals(listOf(false, true, false), done(end))
        assertEquals(Checklist.Surrounds("Intro", "Outro"), Checklist.surrounds(end))
        // An empty new row (a split at the end of a row) is still an item.
        assertEquals(listOf("a", "", "b"), texts(Checklist.add(note, 1, "")))
    }

    @Test
    fun removeAndMove() {
        assertEquals(listOf("b"), texts(Checklist.remove(note, 0)))
        // An index past the last item leaves the note unchanged.
        assertEquals(note, Checklist.remove(note, 5))

        val moved = Checklist.move(note, 0, 1)
        assertEquals(listOf("b", "a"), texts(moved))
        assertEquals(listOf(true, false), done(moved))
        // Moving an item onto its own place, or to a negative index, returns the note unchanged.
        assertEquals(note, Checklist.move(note, 1, 1))
        assertEquals(note, Checklist.move(note, 0, -1))
    }

    @Test
    fun setSurroundsChangesOnlyTheGivenSide() {
        val top = Checklist.setSurrounds(note, before = "Top")
        assertEquals(Checklist.Surrounds("Top", "Outro"), Checklist.surrounds(top))
        assertEquals(listOf("a", "b"), texts(top))
        assertEquals(listOf(false, true), done(top))

        val end = Checklist.setSurrounds(note, after = "End\nmore")
        assertEquals(Checklist.Surrounds("Intro", "End\nmore"), Checklist.surrounds(end))

        // after = "" clears the text below the list while the text above stays.
        assertEquals(Checklist.Surrounds("Intro", ""), Checklist.surrounds(Checklist.setSurrounds(note, after = "")))
    }

    @Test
    fun editsKeepTheOtherItemsTextAndMarks() {
        // The & and < in the new text must come back as characters, and the other item keeps its
        // tick.
        val html = Checklist.setText(note, 0, "apples & pears <3")
        assertEquals(listOf("apples & pears <3", "b"), texts(html))
        assertEquals(listOf(false, true), done(html))
    }
}

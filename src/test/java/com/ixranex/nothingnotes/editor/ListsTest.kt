/*
 * Checks the plain-text and html helpers behind sub-lists as ordinary JUnit tests, with no app
 * running. ListDetect reads a note as plain lines and finds list blocks, and ListExtraction moves
 * checklist paragraphs out of the note's html and merges a sub-list back in. Expected values are
 * exact strings, so any change to spacing or paragraph markup fails these tests.
 */
package com.ixranex.nothingnotes.editor

import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.ui.editor.unwrap
import com.ixranex.nothingnotes.ui.editor.wrap
import com.ixranex.nothingnotes.util.Checklist
import com.ixranex.nothingnotes.util.ListDetect
import com.ixranex.nothingnotes.util.ListExtraction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The lists a note can give up to sub-lists ("orbs"), and how a sub-list goes back into the note. */
class ListsTest {

    @Test
    fun detectFindsLabelledAndCapitalisedLists() {
        val plain = "Groceries:\nmilk\neggs\nbread\n\nThis is a long sentence. It has prose in it and goes on.\n\nTO DO\ncall mum\npay rent\nfix bike"
        val blocks = ListDetect.detect(plain)
        assertEquals(
            listOf(
                ListDetect.Block("Groceries", listOf("milk", "eggs", "bread"), 0..3),
                ListDetect.Block("TO DO", listOf("call mum", "pay rent", "fix bike"), 7..10),
            ),
            blocks,
        )
        assertEquals("This is a long sentence. It has prose in it and goes on.", ListDetect.without(plain, blocks))
    }

    @Test
    fun detectNeedsThreeItemsAndCarriesAnOrphanHeading() {
        // Two items are too few. A heading left with no items of its own ("Shopping:") is joined
        // to the next one with " · ", and the range starts at the orphan's line.
        assertEquals(emptyList<ListDetect.Block>(), ListDetect.detect("Shopping:\nmilk\neggs"))
        assertEquals(
            listOf(ListDetect.Block("Shopping · Fruit", listOf("apples", "pears", "plums"), 0..4)),
            ListDetect.detect("Shopping:\nFruit:\napples\npears\nplums"),
        )
        // Prose ends the orphan's reach: a list further down keeps it and the prose out.
        val far = "Shopping:\nFruit:\nThis is a long sentence. It has prose in it and goes on.\n\nmilk\neggs\nbread"
        // The lines are 0 Shopping, 1 Fruit, 2 prose, 3 blank and 4 to 6 the items, so the block
        // has an empty heading.
        val blocks = ListDetect.detect(far)
        assertEquals(listOf(ListDetect.Block("", listOf("milk", "eggs", "bread"), 4..6)), blocks)
        assertEquals("Shopping:\nFruit:\nThis is a long sentence. It has prose in it and goes on.", ListDetect.without(far, blocks))
    }

    @Test
    fun aSubListItemKeepsItsMarkupCharactersWhenTicked() {
        // As the sub-list sheet ticks an item: its lines go through html and back.
        val items = "[ ] salt & pepper\n[ ] a <b> c"
        // Ticking item 0 must bring "&" and "<b>" back unchanged after the html round trip.
        assertEquals("[x] salt & pepper\n[ ] a <b> c", unwrap(Checklist.setDone(wrap(items), 0, true)))
    }

    @Test
    fun extractTakesEachChecklistBlockOutOfTheNote() {
        // Neighbouring checklist paragraphs form one block joined by newlines, with their ticks
        // kept. The "[ ] map" paragraph comes after other text, so it is a second block.
        val html = "<p>Trip</p><p>[ ] tent</p><p>[x] stove</p><p>Notes here</p><p>[ ] map</p>"
        val result = ListExtraction.extract(html)
        assertEquals("<p>Trip</p><p>Notes here</p>", result.remainingHtml)
        assertEquals(listOf("[ ] tent\n[x] stove", "[ ] map"), result.blocks)

        val none = ListExtraction.extract("<p>just text</p>")
        assertFalse(none.extractedAnything)
        assertEquals("<p>just text</p>", none.remainingHtml)
    }

    @Test
    fun mergePutsAListBackBelowTheText() {
        val list = SubList(noteId = 1, items = "[ ] a\n[x] b")
        // A separating empty paragraph goes before the items. A body that is only an empty
        // paragraph is replaced, not kept.
        assertEquals("<p>Body</p><p><br></p><p>[ ] a</p><p>[x] b</p>", ListExtraction.merge("<p>Body</p>", list))
        assertEquals("<p>[ ] a</p><p>[x] b</p>", ListExtraction.merge("<p><br></p>", list))
        // Labels wrap after 26, so index 26 is "A" again.
        assertEquals(listOf("A", "B", "A"), listOf(0, 1, 26).map(ListExtraction::labelFor))
    }
}

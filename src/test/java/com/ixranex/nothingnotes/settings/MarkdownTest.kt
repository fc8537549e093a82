package com.ixranex.nothingnotes.settings

import com.ixranex.nothingnotes.util.Markdown
import org.junit.Assert.assertEquals
import org.junit.Test

/** The converter folder sync rests on: a file read into a note and written back keeps its text. */
class MarkdownTest {
    @Test
    fun aFileRoundTripsThroughNoteHtml() {
        val md = "# Trip\n\nPack **boots** and *maps*\n- [ ] tickets\n- [x] passport\n\n- socks\n- hat\n\n1. one\n2. two"
        assertEquals("Trip", Markdown.titleOf(md))
        assertEquals(md, Markdown.fromHtml(Markdown.toHtml(md)))
    }

    @Test
    fun punctuationTheEditorWritesAsEntitiesIsWrittenAsText() {
        assertEquals("Functions (3 days) & more", Markdown.fromHtml("<p>Functions &lpar;3 days&rpar; &amp; more</p>"))
    }
}

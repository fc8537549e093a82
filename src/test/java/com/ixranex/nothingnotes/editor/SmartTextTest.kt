package com.ixranex.nothingnotes.editor

import com.ixranex.nothingnotes.ai.SmartText
import org.junit.Assert.assertEquals
import org.junit.Test

/** How a model's reply is cleaned before it reaches the note. */
class SmartTextTest {

    @Test
    fun chatterAndFencesGoButTheReplysOwnWordsStay() {
        assertEquals("Buy milk", SmartText.cleanFor("Okay, Buy milk", "Title"))
        assertEquals("Buy milk", SmartText.cleanFor("```markdown\nBuy milk\n```", "Title"))
        // Words that only begin like chatter or a fence's tag are the reply itself.
        assertEquals("History of Rome", SmartText.cleanFor("History of Rome", "Title"))
        assertEquals("textbook list", SmartText.cleanFor("textbook list", "Title"))
    }
}

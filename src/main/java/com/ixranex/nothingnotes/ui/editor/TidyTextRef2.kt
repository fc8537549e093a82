package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.TextTools

// Bound reference to TextTools.tidy, used as a text transform.
private class TidyTextRef2(private val receiver: TextTools) : (String) -> String {
    /**
     * Forwards each call to the TextTools instance captured at construction.
     */
    override fun invoke(text: String): String = receiver.tidy(text)
}

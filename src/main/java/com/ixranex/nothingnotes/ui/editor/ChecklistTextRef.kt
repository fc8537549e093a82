package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.TextTools

// Bound reference to TextTools.toChecklist, used as a text transform.
private class ChecklistTextRef(private val receiver: TextTools) : (String) -> String {
    /**
     * Forwards each call to the TextTools instance captured at construction.
     */
    override fun invoke(text: String): String = receiver.toChecklist(text)
}

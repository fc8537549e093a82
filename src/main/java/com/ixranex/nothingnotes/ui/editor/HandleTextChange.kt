/*
 * When text grows at a collapsed cursor, asks smartReplacement for a substitution at that offset
 * and applies it to the rich text state.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.ui.text.TextRange
import com.mohamedrejeb.richeditor.model.RichTextState
import kotlin.jvm.internal.Ref

internal fun handleTextChange(
    pair: Pair<String, TextRange>,
    applyingSmartReplacement: Ref.BooleanRef,
    previousText: Ref.ObjectRef<String>,
    richState: RichTextState,
) {
    val (inputText, inputSelection) = pair
    // The callback raised by that replacement only resyncs previousText, so it cannot chain
    // another replacement.
    if (applyingSmartReplacement.element) {
        applyingSmartReplacement.element = false
        previousText.element = inputText
        return
    }

    val inserted = inputSelection.collapsed && inputText.length > previousText.element!!.length
    if (inserted) {
        val editedAt = inputSelection.min
        val replacement = smartReplacement(inputText, editedAt)
        if (replacement != null) {
            applyingSmartReplacement.element = true
            richState.replaceTextRange(
                TextRange(replacement.start, replacement.end),
                replacement.text,
            )
        }
        // Read from richState because the replacement may have changed the text.
        previousText.element = richState.annotatedString.text
        return
    }

    previousText.element = inputText
}

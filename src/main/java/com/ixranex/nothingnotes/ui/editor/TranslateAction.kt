package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ai.SmartAction
import com.ixranex.nothingnotes.ai.Translator

/**
 * Translates the note's target text into the chosen language, showing progress
 * messages while it runs, and records the previous text so the result can be
 * previewed and undone.
 */
internal suspend fun translateAction(
    richState: RichTextState,
    action: AiAction.Translate,
    aiBusy: MutableState<String?>,
    vm: EditorViewModel,
    reveal: MutableState<Pair<String, String>?>,
    pending: MutableState<PendingResult?>,
    showAiTools: MutableState<Boolean>,
) {
    // Captured before the transform so the reveal and the undo record hold the untranslated text.
    val original = richState.toText()
    val selection = targetText(richState)
    val result = Translator.translate(selection, action.target) { aiBusy.value = it }
    // Cleared on both outcomes so no stale progress message stays visible.
    aiBusy.value = null
    result
        .onSuccess { translated ->
            transformNote(richState) { translated }
            vm.onContent(richState.toHtml())
            reveal.value = original to richState.toText()
            // Stored under REWRITE with the untranslated text, so undo restores the note as it was
            // before translating.
            pending.value = PendingResult(SmartAction.REWRITE, "Translate", original)
            showAiTools.value = false
        }
        .onFailure {
            aiBusy.value = "Translation failed — check your connection and try again"
        }
}

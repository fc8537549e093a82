package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ai.SmartAction
import com.ixranex.nothingnotes.ai.Translator

/**
 * Translates the note's target text into the chosen language, showing progress
 * messages while it runs, and stages the result so it can be kept or translated
 * again.
 */
internal suspend fun translateAction(
    richState: RichTextState,
    action: AiAction.Translate,
    aiBusy: MutableState<String?>,
    pending: MutableState<PendingResult?>,
    showAiTools: MutableState<Boolean>,
) {
    val selection = targetText(richState)
    val range = targetRange(richState)
    val result = Translator.translate(selection, action.target) { aiBusy.value = it }
    // Cleared on both outcomes so no stale progress message stays visible.
    aiBusy.value = null
    result
        .onSuccess { translated ->
            // Staged like a model result: Keep puts it over the range, Retry translates again.
            stageResult(richState, SmartAction.REWRITE, "Translate", translated, range) {
                pending.value = it.copy(again = { translateAction(richState, action, aiBusy, pending, showAiTools) })
            }
            showAiTools.value = false
        }
        .onFailure {
            aiBusy.value = "Translation failed — check your connection and try again"
        }
}

package com.ixranex.nothingnotes.ui.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ai.AiWork
import com.ixranex.nothingnotes.ai.AiWorkService
import com.ixranex.nothingnotes.ai.NoteQuestions

/**
 * Reads the note and asks the model for tag suggestions, which are handed to
 * the tag picker.
 */
internal suspend fun suggestTagsAction(
    context: Context,
    richState: RichTextState,
    runningLabel: MutableState<String?>,
    aiBusy: MutableState<String?>,
    tagPicks: MutableState<List<String>?>,
    showAiTools: MutableState<Boolean>,
) {
    runningLabel.value = "Reading the note…"
    // The busy banner shows the same label while the model runs.
    aiBusy.value = runningLabel.value
    // The editor's own text: its HTML spells punctuation as entities.
    val text = richState.toText()
    // The progress notification runs for the length of the model call, with no estimate.
    AiWork.estimate = null
    AiWorkService.start(context, "Suggesting tags")
    NoteQuestions.suggestTags(context, text)
        .onSuccess { picks ->
            runningLabel.value = null
            aiBusy.value = null
            // An empty result is not treated as failure: the picker stays closed, the tool sheet
            // stays open, and a message is shown.
            if (picks.isEmpty()) {
                aiBusy.value = "Nothing worth tagging here"
            } else {
                tagPicks.value = picks
                showAiTools.value = false
            }
        }
        .onFailure {
            runningLabel.value = null
            // On failure the tool sheet stays open; the exception message is preferred when
            // present.
            aiBusy.value = (it.message ?: "The model could not run")
        }
    AiWorkService.stop(context)
}

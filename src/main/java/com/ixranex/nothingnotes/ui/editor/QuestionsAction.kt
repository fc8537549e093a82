package com.ixranex.nothingnotes.ui.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ai.AiWork
import com.ixranex.nothingnotes.ai.AiWorkService
import com.ixranex.nothingnotes.ai.NoteQuestions

/**
 * Turns the note into question cards.
 */
internal suspend fun questionsAction(
    context: Context,
    richState: RichTextState,
    runningLabel: MutableState<String?>,
    aiBusy: MutableState<String?>,
    cards: MutableState<List<NoteQuestions.Card>?>,
    showAiTools: MutableState<Boolean>,
) {
    runningLabel.value = "Writing questions…"
    aiBusy.value = runningLabel.value
    // The editor's own text: its HTML spells punctuation as entities.
    val text = richState.toText()
    // The progress notification runs for the length of the model call, with no estimate.
    AiWork.estimate = null
    AiWorkService.start(context, "Writing revision cards")
    NoteQuestions.makeCards(context, text)
        .onSuccess { made ->
            runningLabel.value = null
            aiBusy.value = null
            // An empty list is assigned as is; unlike tag suggestions, there is no empty check
            // here.
            cards.value = made
            showAiTools.value = false
        }
        .onFailure {
            runningLabel.value = null
            // On failure the tool sheet stays open; the exception message is preferred when
            // present.
            aiBusy.value = (it.message ?: "The model could not run")
        }
    AiWorkService.stop(context)
}

package com.ixranex.nothingnotes.ui.editor

import android.content.Context
import kotlin.Pair

/** Ask a question about the note and show the answer. */
internal suspend fun askAboutNote(
    richState: com.mohamedrejeb.richeditor.model.RichTextState,
    context: Context,
    askQuestion: androidx.compose.runtime.MutableState<String>,
    askProgress: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    askAnswer: androidx.compose.runtime.MutableState<String?>,
    askPartial: androidx.compose.runtime.MutableState<Boolean>,
    askBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The question is asked against plain text, so rich formatting is dropped first; the editor's
    // own text, since its HTML spells punctuation as entities.
    val note = richState.toText()
    val result =
        com.ixranex.nothingnotes.ai.NoteQuestions.askNote(context, note, askQuestion.value) {
            done,
            total ->
            // Progress is only shown when the work runs in more than one part.
            askProgress.value = if (total > 1) done to total else null
        }
    result.onSuccess {
        // A blank answer becomes a fixed message, never an empty display.
        askAnswer.value = it.text.ifBlank { "Not in this note." }
        askPartial.value = it.partial
    }
    result.onFailure {
        askAnswer.value = it.message ?: "The model could not answer"
        askPartial.value = false
    }
    // This reset runs after either outcome, once the answer is set, and then the work service is
    // stopped.
    askBusy.value = false
    askProgress.value = null
    com.ixranex.nothingnotes.ai.AiWorkService.stop(context)
}

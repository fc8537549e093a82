/*
 * Reads a picture's text, showing a busy message meanwhile, then stages it as a tidy result at the
 * cursor whose again action repeats the same read; on failure, the busy slot holds the error
 * instead.
 */
package com.ixranex.nothingnotes.ui.editor

import android.content.Context
import android.net.Uri
import com.ixranex.nothingnotes.ai.SmartAction

/** Read a picture's text and stage it as a result at the cursor. */
internal suspend fun readTextFromPhoto(
    context: Context,
    uri: Uri,
    aiBusy: androidx.compose.runtime.MutableState<String?>,
    richState: com.mohamedrejeb.richeditor.model.RichTextState,
    pending: androidx.compose.runtime.MutableState<PendingResult?>,
) {
    aiBusy.value = "Reading the picture…"
    val result = com.ixranex.nothingnotes.ai.PhotoText.read(context, uri)
    aiBusy.value = null
    result.onSuccess { text ->
        val at = richState.selection.min
        stageResult(
            richState,
            SmartAction.TIDY,
            "Text from photo",
            text,
            at until at,
        ) { pending.value = it.copy(again = { readTextFromPhoto(context, uri, aiBusy, richState, pending) }) }
    }
    result.onFailure { aiBusy.value = it.message ?: "Could not read that image" }
}

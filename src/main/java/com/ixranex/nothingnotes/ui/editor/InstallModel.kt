package com.ixranex.nothingnotes.ui.editor

import android.content.Context

/** Download the model named by an install action. */
internal suspend fun installModel(
    context: Context,
    action: AiAction,
) {
    // Throws ClassCastException unless the action is an InstallModel action.
    val model = (action as AiAction.InstallModel).model
    com.ixranex.nothingnotes.ai.LocalLlm.download(context, model)
}

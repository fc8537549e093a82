package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.SmartAction

/** Runs the smart action carried by a smart AI action. */
internal suspend fun runSmartAction(
    runSmart: suspend (SmartAction) -> Unit,
    action: AiAction,
) {
    // Callers must pass a Smart action; any other kind throws here.
    val smartAction = (action as AiAction.Smart).action
    runSmart(smartAction)
}

package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.SmartAction

/** Runs the title smart action. */
internal suspend fun runTitleSmart(runSmart: suspend (SmartAction) -> Unit) {
    // Delegates to the shared smart runner with the title action.
    runSmart(SmartAction.TITLE)
}

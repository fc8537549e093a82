package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.SmartAction

/** Runs the tidy smart action on the note. */
internal suspend fun tidyAction(runSmart: suspend (SmartAction) -> Unit) {
    // All tidy behaviour lives in runSmart; this only selects the action.
    runSmart(SmartAction.TIDY)
}

package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.SmartAction

/** Runs the checklist smart action on the note. */
internal suspend fun checklistAction(runSmart: suspend (SmartAction) -> Unit) {
    // All checklist behaviour lives in runSmart; this only selects the action.
    runSmart(SmartAction.CHECKLIST)
}

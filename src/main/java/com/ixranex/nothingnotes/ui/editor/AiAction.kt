package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.LocalLlm
import com.ixranex.nothingnotes.ai.SmartAction

/** The AI actions the editor can run. */
sealed interface AiAction {
    /**
     * Actions without a payload are data objects: one instance each, equal by identity, with a
     * readable toString.
     */
    data object SuggestTitle : AiAction
    data object SuggestTags : AiAction
    data object FindDates : AiAction
    data object Checklist : AiAction

    data class Smart(val action: SmartAction) : AiAction
    data object MakeCards : AiAction
    data object Prompt : AiAction
    data object Ask : AiAction
    data object TextFromPhoto : AiAction

    /** Translate the note into [target]. */
    data class Translate(val target: String) : AiAction
    data object Tidy : AiAction

    /** Remove a downloaded model. */
    data object RemoveModel : AiAction

    /** Install the given [model]. */
    data class InstallModel(val model: LocalLlm.Model) : AiAction

    /** Stop the run in progress. */
    data object Cancel : AiAction
}

package com.ixranex.nothingnotes.ui.editor

import com.ixranex.nothingnotes.ai.SmartAction

/** Result of a smart action, with the text and title it replaces. */
internal data class PendingResult(
    val action: SmartAction,
    val label: String,
    val oldText: String,
    val oldTitle: String? = null,
    val output: String? = null,
    /** Character range the result refers to, if any. */
    val range: IntRange? = null,
    /** Runs the same action again for Retry; null when Retry reruns [action] itself. */
    val again: (suspend () -> Unit)? = null,
) {
    /** True when there is no output left pending. */
    val applied get() = output == null
}

package com.ixranex.nothingnotes.ui.editor

/**
 * One edit on a timeline: [from] is replaced by [to], starting at [start].
 * [span] is the total time of the select, delete, hold and type phases.
 */
internal data class Edit(
    val from: String,
    val to: String,
    val start: Float,
    val select: Float,
    val delete: Float,
    val hold: Float,
    val type: Float
) {
    /**
     * Excludes start, so the edit ends at start + span; e.g. phases 0.1+0.2+0.3+0.4 give span 1.0.
     */
    val span: Float
        get() = select + delete + hold + type
}

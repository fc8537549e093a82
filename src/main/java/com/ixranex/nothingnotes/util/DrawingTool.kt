package com.ixranex.nothingnotes.util

/**
 * Drawing tools, modelled as a parametrised brush: each tool has a paint width, an opacity, and a
 * multiply flag. [code] is the single character written into the stroke's persisted record
 * (`P` pen / `C` pencil / `H` highlighter).
 */
enum class DrawingTool(
    val code: Char,
    val label: String,
    /** Paint stroke width. */
    val width: Float,
    /** Stroke alpha, 0f..1f. */
    val alpha: Float,
    /** Only the highlighter multiplies. */
    val multiply: Boolean,
) {
    /**
     * Codes are persisted per stroke. Changing one makes saved strokes decode as HIGHLIGHTER.
     */
    HIGHLIGHTER('H', "Highlighter", width = 14f, alpha = 0.38f, multiply = true),
    PEN('P', "Pen", width = 3f, alpha = 1f, multiply = false),
    PENCIL('C', "Pencil", width = 2f, alpha = 0.72f, multiply = false);

    /**
     * Unknown codes map to HIGHLIGHTER, the same tool used for text strokes without a prefix.
     */
    companion object { fun fromCode(code: Char): DrawingTool = entries.firstOrNull { it.code == code } ?: HIGHLIGHTER }
}

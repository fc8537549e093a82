package com.ixranex.nothingnotes.util

/**
 * Colour 0 is also what the text decoder uses when no colour is given.
 */
data class DrawingStroke(
    val points: List<DrawingPoint>,
    val tool: DrawingTool = DrawingTool.HIGHLIGHTER,
    val colour: Int = 0,
)

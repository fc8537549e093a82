package com.ixranex.nothingnotes.util

/** One point of a stroke, relative to the page: both coordinates run 0..1. */
data class DrawingPoint(val x: Float, val y: Float)

/**
 * Colour 0 is also what the text decoder uses when no colour is given.
 */
data class DrawingStroke(
    val points: List<DrawingPoint>,
    val tool: DrawingTool = DrawingTool.HIGHLIGHTER,
    val colour: Int = 0,
)

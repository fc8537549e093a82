package com.ixranex.nothingnotes.planner

/** One topic line; [parent] is its sub-heading or owning line, [duration] its own length in days. */
data class ParsedItem(
    val topic: String,
    val parent: String = "",
    val duration: Int? = null,
)

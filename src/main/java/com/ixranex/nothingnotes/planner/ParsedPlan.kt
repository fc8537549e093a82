package com.ixranex.nothingnotes.planner

/** A note read as a plan: its blocks in note order, each with its topics. */
data class ParsedPlan(val blocks: List<ParsedBlock>) {
    /** Topics across all blocks. */
    val itemCount: Int get() = blocks.sumOf { it.items.size }

    /** True when the note held nothing to plan. */
    val isEmpty: Boolean get() = itemCount == 0
}

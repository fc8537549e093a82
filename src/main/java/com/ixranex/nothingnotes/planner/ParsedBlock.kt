package com.ixranex.nothingnotes.planner

/**
 * One block of a plan ("Week 2", "March", "Phase 1"). [index] is its 0-based place in the plan;
 * [spanDays] is the length its header gave in days, if any; [calendarMonth] is 1..12 when the
 * header named a month of the year.
 */
data class ParsedBlock(
    val label: String,
    val index: Int,
    val unit: BlockUnit,
    val spanDays: Int?,
    val calendarMonth: Int?,
    val items: List<ParsedItem>,
)

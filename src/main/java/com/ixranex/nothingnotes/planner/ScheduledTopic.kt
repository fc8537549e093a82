package com.ixranex.nothingnotes.planner

import java.time.LocalDate

/**
 * A topic placed on the calendar: it starts on [date] and covers [spanDays] calendar days.
 * [fingerprint] is [PlanParser.fingerprint] of its topic and parent.
 */
data class ScheduledTopic(
    val blockIndex: Int,
    val blockLabel: String,
    val topic: String,
    val parent: String,
    val date: LocalDate,
    val spanDays: Int,
    val fingerprint: String,
)

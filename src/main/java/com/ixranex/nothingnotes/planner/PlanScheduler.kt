package com.ixranex.nothingnotes.planner

import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Lays a parsed plan out on the calendar, block after block from the start date. A block named
 * after a month of the year covers that month (from the start date when the plan starts inside
 * it, else from the month's next first day); otherwise a length in the header ("Phase 1 (10
 * days)") gives its days, a month block covers one calendar month, a week block 7 days, a day
 * block 1, and a phase block one day per topic (or each topic's own length). A block's topics
 * share its days evenly, a topic with its own length taking that many; with more topics than
 * days, several share a day. With skipWeekends, blocks and topics start on weekdays only and
 * Saturdays and Sundays are not counted as days of a block.
 */
object PlanScheduler {
    private val WEEKEND = setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)

    fun schedule(parsed: ParsedPlan, start: LocalDate, skipWeekends: Boolean): List<ScheduledTopic> {
        val out = mutableListOf<ScheduledTopic>()
        fun studyDay(d: LocalDate) = !skipWeekends || d.dayOfWeek !in WEEKEND
        var cursor = start
        for (block in parsed.blocks) {
            if (block.items.isEmpty()) continue
            var begin = cursor
            val month = block.calendarMonth
            if (month != null && begin.monthValue != month) {
                begin = begin.withDayOfMonth(1).withMonth(month).let { if (it < begin) it.plusYears(1) else it }
            }
            val end: LocalDate? = when {
                block.spanDays != null -> begin.plusDays(block.spanDays.toLong())
                month != null -> begin.withDayOfMonth(1).plusMonths(1)
                block.unit == BlockUnit.MONTH -> begin.plusMonths(1)
                block.unit == BlockUnit.WEEK -> begin.plusDays(7)
                block.unit == BlockUnit.DAY -> begin.plusDays(1)
                else -> null
            }
            while (!studyDay(begin)) begin = begin.plusDays(1)
            val all = generateSequence(begin) { it.plusDays(1) }.filter { studyDay(it) }
            // A phase without a length takes one day per topic, or the topic's own length.
            val days = if (end == null) all.take(block.items.sumOf { it.duration ?: 1 }).toList()
            else all.takeWhile { it < end }.toList().ifEmpty { listOf(begin) }
            val n = days.size

            val fixed = block.items.sumOf { it.duration ?: 0 }
            val loose = block.items.count { it.duration == null }
            val share = if (loose > 0 && n > fixed) (n - fixed).toDouble() / loose else 1.0
            val lengths = block.items.map { it.duration?.toDouble() ?: share }
            // Lengths asking for more days than the block has are shrunk to fit it.
            val scale = minOf(1.0, n / lengths.sum())
            var pos = 0.0
            for ((item, length) in block.items.zip(lengths)) {
                val first = pos.roundToInt().coerceAtMost(n - 1)
                pos += length * scale
                val last = (pos.roundToInt() - 1).coerceIn(first, n - 1)
                out += ScheduledTopic(
                    blockIndex = block.index,
                    blockLabel = block.label,
                    topic = item.topic,
                    parent = item.parent,
                    date = days[first],
                    spanDays = (days[last].toEpochDay() - days[first].toEpochDay() + 1).toInt(),
                    fingerprint = PlanParser.fingerprint(item.topic, item.parent),
                )
            }
            cursor = maxOf(end ?: begin, days.last().plusDays(1))
        }
        return out
    }

    /** The last day any topic covers, or null for none. */
    fun lastDay(topics: List<ScheduledTopic>): LocalDate? =
        topics.maxOfOrNull { it.date.plusDays(it.spanDays - 1L) }
}

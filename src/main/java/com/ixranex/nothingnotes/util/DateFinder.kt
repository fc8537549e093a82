package com.ixranex.nothingnotes.util

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Finds dates and times written in a note's plain text ("tomorrow at 5pm", "on 12 March",
 * "March 12 2027 10:30", "12/03/2027", "next Monday", "Friday 9am", "in 3 days", "2027-03-12",
 * "at 5pm") so they can become reminders. Only moments after now are kept; a date with no time
 * gets [DEFAULT_TIME].
 */
object DateFinder {

    /** @param context the line (or the part of a long line) the date was found in. */
    data class Found(val context: String, val at: LocalDateTime, val millis: Long)

    private val DEFAULT_TIME: LocalTime = LocalTime.of(9, 0)
    private const val MAX_CONTEXT = 80

    private const val MONTH = "(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|" +
        "sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\b\\.?"
    private const val WEEKDAY = "(monday|tuesday|wednesday|thursday|friday|saturday|sunday)"
    private const val TIME = "(?:(at|@)\\s*)?(?:(noon|midnight)|(\\d{1,2})(?::(\\d{2}))?(?:\\s*([ap])\\.?m\\b\\.?)?)"

    private val DATE = Regex(
        listOf(
            "\\b(\\d{4})-(\\d{1,2})-(\\d{1,2})",                                        // 1-3 ISO
            "\\b(\\d{1,2})[/.](\\d{1,2})[/.](\\d{4}|\\d{2})\\b",                        // 4-6 numeric
            "\\b(\\d{1,2})(?:st|nd|rd|th)?(?:\\s+of)?\\s+$MONTH(?:,?\\s+(\\d{4})\\b)?", // 7-9 day month
            "\\b$MONTH\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b(?:,?\\s+(\\d{4})\\b)?",        // 10-12 month day
            "\\b(day after tomorrow|today|tonight|tomorrow)\\b",                         // 13
            "\\b(?:(next|this)\\s+)?$WEEKDAY\\b",                                       // 14-15
            "\\bin\\s+(\\d{1,3}|an?)\\s+(min(?:ute)?s?|h(?:ou)?rs?|days?|weeks?|months?)\\b", // 16-17
        ).joinToString("|"),
        RegexOption.IGNORE_CASE,
    )
    private val TIME_AFTER = Regex("^\\s*,?\\s*T?$TIME", RegexOption.IGNORE_CASE)
    private val TIME_BEFORE = Regex("$TIME\\s*,?\\s*(?:on\\s+)?$", RegexOption.IGNORE_CASE)
    private val TIME_ALONE = Regex("\\b$TIME(?![\\w:/.-]*\\d)", RegexOption.IGNORE_CASE)

    /** Every future moment [plain] names, soonest first, one per moment. */
    fun find(plain: String, now: LocalDateTime = LocalDateTime.now()): List<Found> {
        val out = mutableListOf<Found>()
        for (line in plain.lines()) {
            val used = mutableListOf<IntRange>()
            fun add(at: LocalDateTime, range: IntRange) {
                if (!at.isAfter(now)) return
                out += Found(contextOf(line, range), at, at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            }
            for (m in DATE.findAll(line)) {
                val g = m.groupValues
                used += m.range
                if (g[16].isNotEmpty()) {   // "in 2 hours" is exact; "in 3 days" takes a time like a date
                    val n = g[16].toIntOrNull() ?: 1
                    val unit = g[17].lowercase()
                    if (unit.startsWith("h") || unit.startsWith("min")) {
                        val at = now.plusMinutes(if (unit.startsWith("h")) n * 60L else n.toLong())
                        add(at.truncatedTo(ChronoUnit.MINUTES), m.range); continue
                    }
                }
                val after = TIME_AFTER.find(line.substring(m.range.last + 1))?.takeIf { timeOf(it) != null }
                val before = if (after == null) TIME_BEFORE.find(line.substring(0, m.range.first))
                    ?.takeIf { timeOf(it) != null } else null
                after?.let { used += (m.range.last + 1)..(m.range.last + it.value.length) }
                before?.let { used += it.range }
                val (day, roll) = dateOf(g, now.toLocalDate()) ?: continue
                val time = (after ?: before)?.let { timeOf(it) }
                    ?: if (g[13].equals("tonight", true)) LocalTime.of(20, 0) else DEFAULT_TIME
                var at = day.atTime(time)
                if (!at.isAfter(now) && roll != null) at = at.plus(roll)
                add(at, m.range)
            }
            for (m in TIME_ALONE.findAll(line)) {   // a time with no date: its next occurrence
                if (used.any { m.range.first in it || m.range.last in it }) continue
                // Alone, a time needs "at" or am/pm: a bare "10:30" may be a score or a verse.
                if (m.groupValues[1].isEmpty() && m.groupValues[5].isEmpty()) continue
                val time = timeOf(m) ?: continue
                val at = now.toLocalDate().atTime(time)
                add(if (at.isAfter(now)) at else at.plusDays(1), m.range)
            }
        }
        return out.distinctBy { it.millis }.sortedBy { it.at }
    }

    /** The day a date match names, and how far to move it when it has passed (null: drop it). */
    private fun dateOf(g: List<String>, today: LocalDate): Pair<LocalDate, Period?>? = runCatching {
        fun year(s: String) = s.toInt().let { if (it < 100) 2000 + it else it }
        when {
            g[1].isNotEmpty() -> LocalDate.of(g[1].toInt(), g[2].toInt(), g[3].toInt()) to null
            g[4].isNotEmpty() -> {
                val (a, b) = g[4].toInt() to g[5].toInt()
                // Day first ("12/03/2027" is 12 March) unless only month-first makes sense.
                (if (b > 12) LocalDate.of(year(g[6]), a, b) else LocalDate.of(year(g[6]), b, a)) to null
            }
            g[7].isNotEmpty() -> monthDay(g[9], monthOf(g[8]), g[7].toInt(), today)
            g[10].isNotEmpty() -> monthDay(g[12], monthOf(g[10]), g[11].toInt(), today)
            g[13].isNotEmpty() -> when (g[13].lowercase()) {
                "tomorrow" -> today.plusDays(1)
                "day after tomorrow" -> today.plusDays(2)
                else -> today
            } to null
            g[15].isNotEmpty() -> {
                val target = WEEKDAYS.indexOf(g[15].lowercase()) + 1
                var ahead = (target - today.dayOfWeek.value + 7) % 7
                if (ahead == 0 && g[14].equals("next", true)) ahead = 7
                today.plusDays(ahead.toLong()) to Period.ofWeeks(1)
            }
            else -> {
                val n = g[16].toIntOrNull() ?: 1
                val unit = g[17].lowercase()
                when {
                    unit.startsWith("d") -> today.plusDays(n.toLong())
                    unit.startsWith("w") -> today.plusWeeks(n.toLong())
                    else -> today.plusMonths(n.toLong())
                } to null
            }
        }
    }.getOrNull()

    /** A day and month with the year written, or this year's (next year's once it has passed). */
    private fun monthDay(year: String, month: Int, day: Int, today: LocalDate): Pair<LocalDate, Period?> =
        if (year.isNotEmpty()) LocalDate.of(year.toInt(), month, day) to null
        else LocalDate.of(today.year, month, day) to Period.ofYears(1)

    private fun monthOf(name: String): Int = MONTHS.indexOf(name.take(3).lowercase()) + 1

    /** The time a [TIME] match names, or null when it is only a bare number ("5" with no "at"). */
    private fun timeOf(m: MatchResult): LocalTime? {
        val (at, word, hour, minute, half) = m.destructured
        if (word.isNotEmpty()) return if (word.equals("noon", true)) LocalTime.NOON else LocalTime.MIDNIGHT
        var h = hour.toIntOrNull() ?: return null
        val min = minute.toIntOrNull() ?: 0
        if (at.isEmpty() && minute.isEmpty() && half.isEmpty()) return null
        when {
            half.isNotEmpty() -> { if (h !in 1..12) return null; h = h % 12 + if (half.equals("p", true)) 12 else 0 }
            minute.isEmpty() && h in 1..7 -> h += 12   // "at 5" means the afternoon
        }
        return if (h in 0..23 && min in 0..59) LocalTime.of(h, min) else null
    }

    /** The line [range] sits in, cut down around it when the line is long. */
    private fun contextOf(line: String, range: IntRange): String {
        val t = line.trim()
        if (t.length <= MAX_CONTEXT) return t
        val from = (range.first - MAX_CONTEXT / 2).coerceIn(0, (line.length - MAX_CONTEXT).coerceAtLeast(0))
        val part = line.substring(from, (from + MAX_CONTEXT).coerceAtMost(line.length)).trim()
        return (if (from > 0) "…" else "") + part + (if (from + MAX_CONTEXT < line.length) "…" else "")
    }

    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    private val WEEKDAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
}

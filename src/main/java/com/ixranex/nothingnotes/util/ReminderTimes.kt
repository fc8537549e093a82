package com.ixranex.nothingnotes.util

/**
 * A note's reminder times as stored in [com.ixranex.nothingnotes.data.Note.reminders]: epoch
 * millis, sorted, distinct, joined by commas. Reading skips blanks, junk and values of 0 or less.
 */
object ReminderTimes {
    fun parse(raw: String): List<Long> =
        raw.split(',', ';', ' ', '\n').mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }.distinct().sorted()

    fun format(times: List<Long>): String = times.filter { it > 0L }.distinct().sorted().joinToString(",")

    fun add(raw: String, at: Long): String = format(parse(raw) + at)

    fun remove(raw: String, at: Long): String = format(parse(raw) - at)

    /** Only the times still ahead of [now]. */
    fun pruned(raw: String, now: Long = System.currentTimeMillis()): String =
        format(parse(raw).filter { it > now })

    /** The earliest time ahead of [now], else 0. */
    fun next(raw: String, now: Long = System.currentTimeMillis()): Long =
        parse(raw).firstOrNull { it > now } ?: 0L
}

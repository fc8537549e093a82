/*
 * Value holder for one topic with its display time, minute of day and done flag.
 */
package com.ixranex.nothingnotes.widget

data class TopicRow(
    val id: Long, val topic: String, val sub: String,
    val time: String, val minuteOfDay: Int, val done: Boolean,
)

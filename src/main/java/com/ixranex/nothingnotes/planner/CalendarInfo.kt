package com.ixranex.nothingnotes.planner

/** A device calendar that plan items can be written to. */
data class CalendarInfo(
    val id: Long,
    val displayName: String,
    val accountName: String,
    val accountType: String,
    val color: Int,
    val isPrimary: Boolean,
) {
    /** True for calendars belonging to a Google account. */
    val isGoogle: Boolean get() = accountType == "com.google"
}

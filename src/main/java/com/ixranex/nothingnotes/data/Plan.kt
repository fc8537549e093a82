package com.ixranex.nothingnotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Times of day are minutes after midnight, so startMinute 19 * 60 = 1140 is 7:00 pm and
 * digestMinute 8 * 60 = 480 is 8:00 am.
 */
@Entity(tableName = "plans")
data class Plan(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val noteId: Long,                         // the note this plan belongs to
    val title: String = "",
    val startEpochDay: Long,
    val calendarId: Long,
    val calendarName: String = "",
    val startMinute: Int = 19 * 60,           // daily start time (minutes after midnight)
    val durationMinutes: Int = 60,
    val reminderMinutes: Int = 30,            // per-event reminder
    val dailyDigest: Boolean = true,
    val digestMinute: Int = 8 * 60,           // minutes after midnight (8:00 am)
    val skipWeekends: Boolean = false,
    val preAlertMinutes: Int = 15,
    val glyphTimer: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
)

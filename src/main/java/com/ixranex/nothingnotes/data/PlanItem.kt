package com.ixranex.nothingnotes.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One study block on a timeline: "Day 12 · Block B — Database" */
@Entity(tableName = "plan_items")
data class PlanItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val planId: Long,
    val blockIndex: Int,            // 0-based position in the timeline
    val blockLabel: String,         // "A", "B", …
    val topic: String,
    val parent: String = "",
    val epochDay: Long,             // the calendar day this block lands on
    val spanDays: Int = 1,          // how many days this block covers
    val eventId: Long? = null,      // calendar event id, once written
    val fingerprint: String,
    val done: Boolean = false,
)

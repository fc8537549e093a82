package com.ixranex.nothingnotes.planner

/** Counts from one sync; [failed] counts calendar events that could not be written. */
data class SyncResult(
    val added: Int = 0,
    val updated: Int = 0,
    val removed: Int = 0,
    val failed: Int = 0,
    val planId: Long = 0L,
)

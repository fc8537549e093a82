/*
 * Turns a note's markdown into a stored plan and keeps calendar events for its items in step with
 * it. syncFromNote parses the content and creates or updates the plan row from the settings. It
 * then schedules topics from the plan's start day and hands them to applySchedule, which matches
 * them against stored items and updates the database and Calendar to fit. resync and deletePlan
 * work only from rows already stored, and every storage or Calendar write runs on Dispatchers.IO.
 */
package com.ixranex.nothingnotes.planner

import android.content.Context
import com.ixranex.nothingnotes.data.NotesDatabase
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Glue between the plan database, the conversion engine and Calendar.
 * Re-running [syncFromNote] with edited note content re-schedules
 * without growing the calendar.
 */
class PlanRepository(
    private val db: NotesDatabase,
    private val context: Context
) {
    /**
     * Every query and write in this class goes through this one DAO.
     */
    private val dao = db.planDao()

    val plans: Flow<List<Plan>> = dao.observePlans()

    fun items(planId: Long): Flow<List<PlanItem>> = dao.observeItems(planId)

    fun itemsOn(date: LocalDate): Flow<List<PlanItem>> = dao.observeItemsOn(date.toEpochDay())

    suspend fun plan(planId: Long): Plan? = dao.getPlan(planId)

    suspend fun planForNote(noteId: Long): Plan? = dao.getPlanForNote(noteId)

    /**
     * First value is the count of done items and second is the total, each read by a separate
     * query.
     */
    suspend fun progress(planId: Long): Pair<Int, Int> =
        dao.doneCount(planId) to dao.totalCount(planId)

    /** Parses content without touching storage or Calendar (preview only). */
    fun preview(content: String, title: String): ParsedPlan = PlanParser.parse(content, title)

    /**
     * Storage only; the item's calendar event is left unchanged.
     */
    suspend fun setDone(itemId: Long, done: Boolean): Unit = withContext(Dispatchers.IO) {
        dao.setDone(itemId, done)
    }

    /**
     * Creates or updates the plan for [noteId] from its markdown [content].
     * [settings] supplies dates/calendar/times.
     */
    suspend fun syncFromNote(
        noteId: Long,
        noteTitle: String,
        content: String,
        settings: Plan
    ): SyncResult = withContext(Dispatchers.IO) {
        val parsed = PlanParser.parse(content, noteTitle)
        // An empty parse returns a default result before any read or write, so an existing plan,
        // its items and its events stay as they were.
        if (parsed.isEmpty) return@withContext SyncResult()

        val existing = dao.getPlanForNote(noteId)
        // An existing plan keeps its own id, noteId and syncedAt, and takes title and scheduling
        // fields from settings. A new one takes every field from settings except noteId and title,
        // and gets its id from the insert.
        val plan = if (existing != null) {
            val updated = existing.copy(
                title = noteTitle,
                startEpochDay = settings.startEpochDay,
                calendarId = settings.calendarId,
                calendarName = settings.calendarName,
                startMinute = settings.startMinute,
                durationMinutes = settings.durationMinutes,
                reminderMinutes = settings.reminderMinutes,
                dailyDigest = settings.dailyDigest,
                digestMinute = settings.digestMinute,
                skipWeekends = settings.skipWeekends,
                preAlertMinutes = settings.preAlertMinutes,
                glyphTimer = settings.glyphTimer
            )
            dao.updatePlan(updated)
            updated
        } else {
            val created = settings.copy(noteId = noteId, title = noteTitle)
            val id = dao.insertPlan(created)
            created.copy(id = id)
        }

        // Scheduling reads start and skipWeekends from the saved plan, which has just been set
        // from settings in both branches.
        val scheduled = PlanScheduler.schedule(
            parsed = parsed,
            start = LocalDate.ofEpochDay(plan.startEpochDay),
            skipWeekends = plan.skipWeekends
        )
        applySchedule(plan, scheduled, noteTitle)
    }

    /**
     * Re-adds/updates calendar events for a plan that already has schedule
     * items.
     */
    suspend fun resync(planId: Long): SyncResult = withContext(Dispatchers.IO) {
        val plan = dao.getPlan(planId) ?: return@withContext SyncResult()
        val items = dao.items(planId)
        // Removed is always 0 here because resync adds and updates events but never deletes items.
        var added = 0; var updated = 0; var failed = 0
        val patched = ArrayList<PlanItem>()
        for (item in items) {
            when {
                // An item with an eventId whose update fails falls through to else and gets a new
                // event, the same as an item that has no event yet.
                item.eventId != null && CalendarSync.updateEvent(
                    context, plan, item, plan.title
                ) -> updated++
                else -> {
                    val id = CalendarSync.insertEvent(context, plan, item, plan.title)
                    if (id != null) {
                        added++
                        patched += item.copy(eventId = id)
                    } else failed++
                }
            }
        }
        // Only items that gained an event id are written back; updated items already hold the
        // right id.
        if (patched.isNotEmpty()) dao.updateItems(patched)
        // syncedAt is stamped even when some events failed.
        dao.updatePlan(plan.copy(syncedAt = System.currentTimeMillis()))
        SyncResult(added, updated, 0, failed, planId)
    }

    /** Removes a plan and its calendar events. */
    suspend fun deletePlanForNote(noteId: Long): Unit = withContext(Dispatchers.IO) {
        val plan = dao.getPlanForNote(noteId) ?: return@withContext
        deletePlan(plan.id, removeEvents = true)
    }

    /**
     * Event ids are read before the rows are deleted, since those ids exist only on the rows.
     */
    suspend fun deletePlan(planId: Long, removeEvents: Boolean = true): Unit = withContext(Dispatchers.IO) {
        val items = dao.items(planId)
        if (removeEvents) {
            CalendarSync.deleteEvents(context, items.mapNotNull { it.eventId })
        }
        dao.deleteItemsOfPlan(planId)
        dao.deletePlan(planId)
    }

    // Matches scheduled topics to stored items (by fingerprint, then fuzzily
    // by topic), then brings the database and Calendar in line.
    private suspend fun applySchedule(
        plan: Plan,
        scheduled: List<ScheduledTopic>,
        noteTitle: String
    ): SyncResult {
        val existing = dao.items(plan.id).toMutableList()
        // Items that share a fingerprint land in one bucket, and each of them can be matched once.
        val byFingerprint = existing.groupBy { it.fingerprint }
            .mapValues { it.value.toMutableList() }

        val matchedExistingIds = mutableSetOf<Long>()
        val toInsert = mutableListOf<PlanItem>()
        val toUpdate = mutableListOf<PlanItem>()

        for (s in scheduled) {
            val bucket = byFingerprint[s.fingerprint]
            // Tries the first unused item with the same fingerprint, then the closest unused
            // topic. matchedExistingIds stops two scheduled topics from claiming the same stored
            // row.
            val match = bucket?.firstOrNull { it.id !in matchedExistingIds }
                ?: bestFuzzyMatch(s, existing, matchedExistingIds)
            if (match != null) {
                matchedExistingIds += match.id
                toUpdate += match.copy(
                    blockIndex = s.blockIndex,
                    blockLabel = s.blockLabel,
                    topic = s.topic,
                    parent = s.parent,
                    epochDay = s.date.toEpochDay(),
                    spanDays = s.spanDays,
                    fingerprint = s.fingerprint
                )
            } else {
                toInsert += PlanItem(
                    planId = plan.id,
                    blockIndex = s.blockIndex,
                    blockLabel = s.blockLabel,
                    topic = s.topic,
                    parent = s.parent,
                    epochDay = s.date.toEpochDay(),
                    spanDays = s.spanDays,
                    fingerprint = s.fingerprint
                )
            }
        }

        // Orphans: removed from the note -> remove their calendar events.
        val orphans = existing.filter { it.id !in matchedExistingIds }
        // Stored items left unmatched are no longer in the note, so their events and rows are
        // removed.
        CalendarSync.deleteEvents(context, orphans.mapNotNull { it.eventId })
        if (orphans.isNotEmpty()) dao.deleteItems(orphans.map { it.id })

        var failed = 0

        // Re-schedule updated items in Calendar.
        val updatedWithEvents = mutableListOf<PlanItem>()
        for (item in toUpdate) {
            // The && short-circuits, so updateEvent is only called when an event id exists.
            val ok = item.eventId != null &&
                CalendarSync.updateEvent(context, plan, item, noteTitle)
            if (!ok) {
                val id = CalendarSync.insertEvent(context, plan, item, noteTitle)
                // A failed insert stores a null eventId, so the next sync tries the insert again.
                if (id == null) failed++
                updatedWithEvents += item.copy(eventId = id)
            } else updatedWithEvents += item
        }
        if (updatedWithEvents.isNotEmpty()) dao.updateItems(updatedWithEvents)

        // New items -> insert DB rows first (to get stable IDs), then events.
        val insertedIds = dao.insertItems(toInsert)
        val inserted = toInsert.mapIndexed { i, it -> it.copy(id = insertedIds[i]) }
        val insertedWithEvents = mutableListOf<PlanItem>()
        for (item in inserted) {
            val id = CalendarSync.insertEvent(context, plan, item, noteTitle)
            if (id == null) failed++
            insertedWithEvents += item.copy(eventId = id)
        }
        if (insertedWithEvents.isNotEmpty()) dao.updateItems(insertedWithEvents)

        dao.updatePlan(plan.copy(syncedAt = System.currentTimeMillis()))
        // Counts are inserted, updated, removed and failed. A failed event still counts as
        // inserted or updated, because its row was written.
        return SyncResult(toInsert.size, toUpdate.size, orphans.size, failed, plan.id)
    }

    private fun bestFuzzyMatch(
        s: ScheduledTopic,
        existing: List<PlanItem>,
        used: Set<Long>
    ): PlanItem? {
        var best: PlanItem? = null
        // A score must be strictly greater to replace the best, so the first item wins a tie and a
        // score of 0 never selects anything.
        var bestScore = 0f
        for (e in existing) {
            if (e.id in used) continue
            val score = Fuzzy.phraseRatio(s.topic, e.topic)
            if (score > bestScore) { bestScore = score; best = e }
        }
        // A best score of 0.82 or more matches; 0.8, for example, returns null and the topic
        // becomes a new item.
        return if (bestScore >= 0.82f) best else null
    }
}

package com.ixranex.nothingnotes.ui.planner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import com.ixranex.nothingnotes.planner.CalendarSync
import com.ixranex.nothingnotes.planner.PlanAlarms
import com.ixranex.nothingnotes.planner.PlanReminders
import com.ixranex.nothingnotes.planner.PlanScheduler
import com.ixranex.nothingnotes.planner.SyncResult
import com.ixranex.nothingnotes.util.htmlToPlain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

class PlannerViewModel(app: Application) : AndroidViewModel(app) {

    private val planRepo = NotesApp.get().planRepository
    private val noteRepo = NotesApp.get().repository

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, so a
     * configuration change does not restart the query.
     */
    val plans: StateFlow<List<Plan>> =
        planRepo.plans.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Items scheduled for today. */
    val today: StateFlow<List<PlanItem>> =
        planRepo.itemsOn(LocalDate.now())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun itemsOf(planId: Long): Flow<List<PlanItem>> = planRepo.items(planId)

    // --- Setup wizard ---

    private val _setup = MutableStateFlow(SetupState())
    val setup: StateFlow<SetupState> = _setup.asStateFlow()

    /** Open the wizard for a note: parse it, enumerate calendars, load any existing plan. */
    fun loadNote(noteId: Long) {
        // Skip reloading when this note is already loaded, so re-entering the wizard keeps the
        // user's edits; a reload runs only for a different note or while still loading.
        if (_setup.value.noteId == noteId && !_setup.value.loading) return
        viewModelScope.launch {
            val note = noteRepo.getNote(noteId)
            val existing = planRepo.planForNote(noteId)
            val calendars = withContext(Dispatchers.IO) { CalendarSync.calendars(getApplication()) }
            val parsed = planRepo.preview(note?.content ?: "", note?.title ?: "")
            val title = planName(note?.title, note?.content)

            // Defaults are minutes from midnight: 19 * 60 = 1140 is 19:00 and 8 * 60 = 480 is
            // 08:00.
            _setup.value = withPreview(
                SetupState(
                    noteId = noteId,
                    noteTitle = title,
                    loading = false,
                    parsed = parsed,
                    calendars = calendars,
                    // Re-open an existing plan with its saved choices; else prefer a Google calendar.
                    startDate = existing?.let { LocalDate.ofEpochDay(it.startEpochDay) } ?: LocalDate.now(),
                    calendarId = existing?.calendarId
                        ?: calendars.firstOrNull { it.isGoogle }?.id
                        ?: calendars.firstOrNull()?.id,
                    startMinute = existing?.startMinute ?: (19 * 60),
                    durationMinutes = existing?.durationMinutes ?: 60,
                    reminderMinutes = existing?.reminderMinutes ?: 30,
                    dailyDigest = existing?.dailyDigest ?: true,
                    digestMinute = existing?.digestMinute ?: (8 * 60),
                    skipWeekends = existing?.skipWeekends ?: false,
                    preAlertMinutes = existing?.preAlertMinutes ?: 15,
                    glyphTimer = existing?.glyphTimer ?: true,
                    existingPlanId = existing?.id,
                ),
            )
        }
    }

    fun refreshCalendars() {
        viewModelScope.launch {
            val calendars = withContext(Dispatchers.IO) {
                CalendarSync.calendars(getApplication())
            }
            // Keep the chosen calendar if it still exists, else fall back to a Google calendar,
            // then the first one, then null.
            _setup.value = _setup.value.copy(
                calendars = calendars,
                calendarId = _setup.value.calendarId
                    ?.takeIf { id -> calendars.any { it.id == id } }
                    ?: calendars.firstOrNull { it.isGoogle }?.id
                    ?: calendars.firstOrNull()?.id,
            )
        }
    }

    fun setStartDate(date: LocalDate) = update { copy(startDate = date) }
    fun setCalendar(id: Long) = update { copy(calendarId = id) }
    fun setStartMinute(minute: Int) = update { copy(startMinute = minute) }
    fun setDuration(minutes: Int) = update { copy(durationMinutes = minutes) }
    fun setReminder(minutes: Int) = update { copy(reminderMinutes = minutes) }
    fun setDigestMinute(minute: Int) = update { copy(digestMinute = minute) }
    fun toggleDigest() = update { copy(dailyDigest = !dailyDigest) }
    fun toggleWeekends() = update { copy(skipWeekends = !skipWeekends) }
    fun setPreAlert(minutes: Int) = update { copy(preAlertMinutes = minutes) }
    fun toggleGlyphTimer() = update { copy(glyphTimer = !glyphTimer) }

    /** Re-reads the note and rebuilds the parse and the preview, keeping the choices made so far. */
    fun regenerate() {
        viewModelScope.launch {
            val note = noteRepo.getNote(_setup.value.noteId)
            update { copy(parsed = planRepo.preview(note?.content ?: "", note?.title ?: "")) }
        }
    }

    /**
     * Fires the class-soon reminder now, for the first previewed topic from today on, with the
     * chosen pre-alert and glyph timer, as [PlanAlarms] would at its time.
     */
    fun testReminder() {
        val s = _setup.value
        val today = LocalDate.now()
        val topic = s.preview.firstOrNull { !it.date.isBefore(today) } ?: s.preview.firstOrNull()
        val lead = s.preAlertMinutes.coerceAtLeast(0)
        val app = getApplication<Application>()
        app.sendBroadcast(
            PlanAlarms.classSoonIntent(
                app, topic?.topic, topic?.parent, topic?.blockLabel,
                System.currentTimeMillis() + lead * 60_000L, lead, s.glyphTimer,
            ),
        )
    }

    private fun update(block: SetupState.() -> SetupState) {
        _setup.value = withPreview(_setup.value.block())
    }

    /**
     * Every edit re-runs the schedule from the current start date and weekend choice, and clears
     * any earlier sync result so it is not shown against changed settings. With no parsed note the
     * state passes through unchanged.
     */
    private fun withPreview(state: SetupState): SetupState {
        val parsed = state.parsed ?: return state
        return state.copy(
            preview = PlanScheduler.schedule(parsed, state.startDate, state.skipWeekends),
            result = null,
        )
    }

    /** Create the plan and write its events to the calendar. */
    fun publish(onDone: (SyncResult) -> Unit = {}) {
        // The settings are snapshotted here; changes made after this call are not written to the
        // calendar.
        val s = _setup.value
        val calendarId = s.calendarId
        val parsed = s.parsed
        if (parsed == null || parsed.isEmpty) {
            _setup.value = s.copy(error = "No month or topic list found in this note")
            return
        }
        if (calendarId == null) {
            _setup.value = s.copy(error = "No writable calendar found on this phone")
            return
        }
        // Set before launching so the UI shows syncing immediately.
        _setup.value = s.copy(syncing = true, error = null)
        viewModelScope.launch {
            val note = noteRepo.getNote(s.noteId)
            val plan = Plan(
                noteId = s.noteId,
                title = s.noteTitle,
                startEpochDay = s.startDate.toEpochDay(),
                calendarId = calendarId,
                calendarName = s.calendarName,
                startMinute = s.startMinute,
                durationMinutes = s.durationMinutes,
                reminderMinutes = s.reminderMinutes,
                dailyDigest = s.dailyDigest,
                digestMinute = s.digestMinute,
                skipWeekends = s.skipWeekends,
                preAlertMinutes = s.preAlertMinutes,
                glyphTimer = s.glyphTimer,
            )
            // The note body is read again at save time; a missing note syncs as empty content.
            val result = planRepo.syncFromNote(s.noteId, s.noteTitle, note?.content ?: "", plan)
            finish(result)
            // Called even when some events failed; callers should check the failure count.
            onDone(result)
        }
    }

    /** Writes this note's stored plan to the calendar again, re-adding events that are missing. */
    fun syncPlanner() {
        val planId = _setup.value.existingPlanId ?: return
        _setup.value = _setup.value.copy(syncing = true, error = null)
        viewModelScope.launch { finish(planRepo.resync(planId)) }
    }

    private suspend fun finish(result: SyncResult) {
        // Re-arm the next reminder after every change to plans.
        PlanReminders.scheduleNext(getApplication())
        // Merge into the latest state rather than the snapshot, so edits made while syncing are
        // kept. A plan id of 0 (nothing was synced) keeps the plan id known before.
        _setup.value = _setup.value.copy(
            syncing = false,
            existingPlanId = result.planId.takeIf { it != 0L } ?: _setup.value.existingPlanId,
            result = result,
            error = if (result.failed > 0) "${result.failed} events could not be written to the calendar" else null,
        )
    }

    /**
     * Re-sync an existing plan from its (possibly updated) note: the note is parsed again with the
     * plan's own settings, items are matched to the stored ones and their events updated or removed.
     */
    fun resyncPlan(planId: Long) {
        viewModelScope.launch {
            val plan = planRepo.plan(planId) ?: return@launch
            val note = noteRepo.getNote(plan.noteId)
            planRepo.syncFromNote(plan.noteId, planName(note?.title, note?.content), note?.content ?: "", plan)
            PlanReminders.scheduleNext(getApplication())
        }
    }

    fun deletePlan(planId: Long) {
        viewModelScope.launch {
            planRepo.deletePlan(planId)
            PlanReminders.scheduleNext(getApplication())
        }
    }

    fun toggleDone(item: PlanItem) {
        viewModelScope.launch { planRepo.setDone(item.id, !item.done) }
    }
}

/**
 * Uses the trimmed title if present, otherwise the first non-blank line of the note's
 * plain text (stripped of bullet and dash markers), capped at 40 characters.
 */
internal fun planName(title: String?, content: String?): String {
    title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    // A null or empty body has no non-blank line, so the name falls back to "Untitled".
    val firstLine = htmlToPlain(content.orEmpty()).lineSequence()
        .map { it.trim().trim('•', '*', '-', '–', '—', '·', ':', ' ') }
        .firstOrNull { it.isNotBlank() }
    return firstLine?.take(40) ?: "Untitled"
}

package com.ixranex.nothingnotes

import android.app.Application
import androidx.work.Configuration
import com.ixranex.nothingnotes.data.AppSettings
import com.ixranex.nothingnotes.data.NotesDatabase
import com.ixranex.nothingnotes.data.NotesRepository
import com.ixranex.nothingnotes.planner.PlanAlarms
import com.ixranex.nothingnotes.planner.PlanReminders
import com.ixranex.nothingnotes.planner.PlanRepository
import com.ixranex.nothingnotes.ui.editor.UndoStore
import com.ixranex.nothingnotes.util.CrashLog
import com.ixranex.nothingnotes.util.NoteReminders
import com.ixranex.nothingnotes.util.PinnedNotification
import com.ixranex.nothingnotes.util.PlaceReminders
import com.ixranex.nothingnotes.widget.refreshNoteWidgets
import com.ixranex.nothingnotes.widget.refreshPlannerWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class NotesApp : Application(), Configuration.Provider {
    lateinit var database: NotesDatabase
        private set
    lateinit var repository: NotesRepository
        private set
    lateinit var planRepository: PlanRepository
        private set
    lateinit var settings: AppSettings
        private set

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        database = NotesDatabase.getInstance(this)
        repository = NotesRepository(database)
        planRepository = PlanRepository(database, this)
        settings = AppSettings(this)
        // Assigned after every lateinit field, so get() never returns an instance with unset
        // fields.
        instance = this

        // Create the reminder notification channel up front.
        PlanReminders.ensureChannel(this)

        // Housekeeping (trash purge, plan scheduling) on a background scope.
        val bg = CoroutineScope(Dispatchers.IO)
        bg.launch {
            // Purge expired trash, then drop the stored undo snapshots and
            // plan links of the purged notes.
            val purged = repository.purgeExpiredTrash()
            // A failing plan delete is caught per note, so the remaining purged notes are still
            // handled.
            purged.forEach {
                UndoStore.forgetAsync(this@NotesApp, it)
                runCatching { planRepository.deletePlanForNote(it) }
            }
            // Repair is best-effort; never block startup.
            runCatching { repository.repairBracketEntities() }
            // Schedule the alarm for the next upcoming reminder.
            PlanReminders.scheduleNext(this@NotesApp)
            // Rebuild today's per-item alarm chain.
            PlanAlarms.rescheduleToday(this@NotesApp)
            // Alarms, proximity alerts and notifications do not outlive the process: re-arm the
            // notes' reminders (dropping past ones), their places and their shade pins.
            NoteReminders.rescheduleAll(this@NotesApp)
            repository.notesWithPlaceReminders().forEach {
                PlaceReminders.register(this@NotesApp, it.id, it.placeLat, it.placeLng)
            }
            PinnedNotification.restoreAll(this@NotesApp)
        }
        // Keep note widgets in sync while the app is alive. Debounced:
        // a burst of note changes is coalesced into one redraw.
        bg.launch {
            // drop(1) skips the value emitted on subscription, so startup itself causes no redraw.
            // collectLatest cancels a pending delay when a new list arrives, so only the last
            // change in a burst under 1.5 s redraws.
            repository.allNotes.drop(1).collectLatest {
                delay(1500)
                refreshNoteWidgets(this@NotesApp)
            }
        }
        // Keep the planner widget and today's per-item alarms in sync with
        // any plan change.
        bg.launch {
            // drop(1) skips the value emitted on subscription. Plain collect handles every change
            // in order, so each one refreshes the widget and reschedules alarms.
            database.planDao().observeItemsSignature().drop(1).collect {
                refreshPlannerWidget(this@NotesApp)
                PlanAlarms.rescheduleToday(this@NotesApp)
            }
        }
    }

    /**
     * WorkManager's own start-up initializer runs from androidx.startup's provider; where a host
     * starts the app without its providers (Robolectric), WorkManager initialises on first use.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        @Volatile private var instance: NotesApp? = null
        /**
         * Throws if called before onCreate has run.
         */
        fun get(): NotesApp = instance!!
    }
}

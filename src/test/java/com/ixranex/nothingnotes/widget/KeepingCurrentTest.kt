/*
 * Places a pinned notes widget and a planner widget, draws both while empty, then changes the data
 * under them without asking for another render and waits for each widget to show the change. The
 * note is saved through the repository and the plan is written straight through planDao, so both
 * paths must reach the widgets. The widget's Glance state is also read to see that its snapshot
 * carries the note.
 */
package com.ixranex.nothingnotes.widget

import androidx.datastore.preferences.core.Preferences
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Widgets keep current: NotesApp pushes a new snapshot into each widget's Glance state (key "snapshot")
 * when notes or plans change, and the widgets redraw from it.
 */
@RunWith(RobolectricTestRunner::class)
class KeepingCurrentTest {
    @Test
    fun noteAndPlanChangesReachTheWidgets() {
        val app = ApplicationProvider.getApplicationContext<NotesApp>()
        val host = WidgetHost(app)
        host.place(PinnedNotesWidgetReceiver::class.java, 81, 250, 200)
        host.place(PlannerWidgetReceiver::class.java, 82, 300, 260)
        // The empty states prove the widgets are drawn before any data exists, so text seen later
        // can only come from a pushed update.
        host.render(81, "NO PINNED NOTES")
        host.render(82, "No topics yet")

        runBlocking { app.repository.saveNote(Note(title = "Fresh idea", content = "<p>x</p>", pinned = true)) }
        host.awaitText(81, "Fresh idea")
        val state = runBlocking {
            // Glance state is keyed by GlanceId, so the app widget id 81 is mapped to one first.
            val id = GlanceAppWidgetManager(app).getGlanceIdBy(81)
            getAppWidgetState<Preferences>(app, PreferencesGlanceStateDefinition, id)
        }
        assertTrue(state[SNAPSHOT].orEmpty().contains("Fresh idea"))

        runBlocking {
            val dao = app.database.planDao()
            val today = LocalDate.now().toEpochDay()
            val plan = dao.insertPlan(Plan(noteId = 1, title = "Spanish", startEpochDay = today, calendarId = 0))
            // The item is dated today, the day the widget is shown.
            dao.insertItems(listOf(PlanItem(planId = plan, blockIndex = 0, blockLabel = "A", topic = "Verbs", epochDay = today, fingerprint = "v")))
        }
        host.awaitText(82, "Verbs")
    }
}

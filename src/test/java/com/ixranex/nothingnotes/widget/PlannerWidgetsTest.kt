/*
 * Each test seeds one plan through plan(), places one kind of widget and reads the texts the host
 * lays out. Days are offsets from LocalDate.now(), so the expected counts hold on any date.
 */
package com.ixranex.nothingnotes.widget

import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The planner, up next, streak and week strip widgets, from the plan database. */
@RunWith(RobolectricTestRunner::class)
class PlannerWidgetsTest {
    /**
     * JUnit makes a new instance for each test, so today is read once per test.
     */
    private val app = ApplicationProvider.getApplicationContext<NotesApp>()
    private val today = LocalDate.now().toEpochDay()

    /** A plan with [topics] as (topic, days from today, done) items; returns the items' ids. */
    private fun plan(vararg topics: Triple<String, Int, Boolean>): List<Long> = runBlocking {
        val dao = app.database.planDao()
        val planId = dao.insertPlan(Plan(noteId = 1, title = "Spanish", startEpochDay = today - 1, calendarId = 0))
        // Each item gets its own blockIndex. The fingerprint joins topic and day offset, for
        // example "Verbs0". insertItems gives back the new ids in the same order.
        dao.insertItems(topics.mapIndexed { i, (topic, day, done) ->
            PlanItem(planId = planId, blockIndex = i, blockLabel = "A", topic = topic, epochDay = today + day,
                fingerprint = "$topic$day", done = done)
        })
    }

    @Test
    fun plannerTicksTodaysTopicInWideAndCompactLayouts() {
        // Only the first id, the one for Verbs, is kept for the check after the tap.
        val (verbs) = plan(Triple("Verbs", 0, false), Triple("Nouns", 0, false))
        val host = WidgetHost(app)
        host.place(PlannerWidgetReceiver::class.java, 41, 300, 260)
        // A second, smaller instance of the same widget, drawn from the same plan, for the compact
        // layout.
        host.place(PlannerWidgetReceiver::class.java, 42, 120, 100)
        val view = host.render(41, "0 / 2 DONE")
        assertTrue(host.texts(view).containsAll(listOf("Verbs", "Nouns")))
        // Matching is by substring, so the compact "0 / 2" has no DONE to look for.
        host.render(42, "0 / 2")

        // The dot runs ToggleTopicAction → PlanDao.setDone; both instances redraw.
        host.tapBeside(view, "Verbs")
        // The tap is checked in the database first; the redraws of both instances follow from that
        // single write.
        host.settleUntil("Verbs done") { runBlocking { app.database.planDao().getItem(verbs)!!.done } }
        host.awaitText(41, "1 / 2 DONE")
        host.awaitText(42, "1 / 2")
    }

    @Test
    fun upNextShowsTheNextTopicAndWhen() {
        plan(Triple("Past tense", 2, false))
        val host = WidgetHost(app)
        host.place(UpNextWidgetReceiver::class.java, 51, 200, 100)
        val view = host.render(51, "Past tense")
        // The day is two days ahead, formatted with DAY_FMT and upper-cased as the widget shows
        // it.
        assertTrue(host.texts(view).contains(LocalDate.now().plusDays(2).format(DAY_FMT).uppercase()))
        host.tap(view, "Past tense")
        // last() is the activity this tap started.
        assertEquals("nothingnotes://planner", host.started.last().dataString)
    }

    @Test
    fun streakShowsTheThirtyDayGrid() {
        // Three done items on the three days up to and including today give the streak of 3 DAYS
        // and the 3 full days within the 30-day grid.
        plan(Triple("Greetings", -2, true), Triple("Numbers", -1, true), Triple("Colours", 0, true))
        val host = WidgetHost(app)
        host.place(StreakWidgetReceiver::class.java, 61, 300, 200)
        val view = host.render(61, "3 DAYS")
        assertTrue(host.texts(view).toString(), host.texts(view).contains("30 DAYS · 3 FULL"))
    }

    @Test
    fun weekStripShowsSevenDayBars() {
        // Two topics today and one tomorrow: 2 under TODAY, 1 under the next day, and "–" for the
        // other five days, 3 TOPICS in all.
        plan(Triple("Verbs", 0, false), Triple("Nouns", 0, false), Triple("Food", 1, false))
        val host = WidgetHost(app)
        host.place(WeekStripWidgetReceiver::class.java, 71, 300, 180)
        val view = host.render(71, "3 TOPICS")
        val texts = host.texts(view)
        // Seven columns: TODAY and six weekday labels, each over its count ("–" for none).
        assertTrue(texts.toString(), texts.containsAll(listOf("TODAY", "2", "1")) && texts.count { it == "–" } == 5)
    }
}

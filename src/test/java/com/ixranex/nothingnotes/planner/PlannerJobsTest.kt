/*
 * Drives the planner end to end by opening deep links in MainActivity through the empty compose
 * rule, after creating notes and plans straight through the app's repositories. Results are
 * checked at four places: the plan DAO's rows, the calendar provider's rows read with the content
 * resolver, the shadow AlarmManager and NotificationManager, and WorkManager's unique work. The
 * setup must run before any app launch, because it registers the calendar provider, grants
 * permissions and installs the test WorkManager. Taps and waits poll for up to 10 seconds,
 * advancing the main looper 100 ms per poll so that delayed saves and posts can land.
 */
package com.ixranex.nothingnotes.planner

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.launchApp
import com.ixranex.nothingnotes.runScheduledWork
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.stubs.calendar.CalendarStubProvider
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The planner's jobs (a plan set up from a note and synced, today's items, resync, edit and delete,
 * the class-soon alarm, the daily digest), each from the start (MainActivity) down to the plan
 * tables, the calendar stand-in, AlarmManager and WorkManager.
 */
@RunWith(RobolectricTestRunner::class)
class PlannerJobsTest {
    /**
     * Empty rule: each test starts its own activity through open(), so nothing launches before the
     * setup has run.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * These are getters rather than stored values, so each read uses the current test's
     * application and database and the current date.
     */
    private val dao get() = app.database.planDao()
    private val today get() = LocalDate.now()

    @Before
    fun phone() {
        // Robolectric makes an Application per test; the shared view model factory would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Calendar URIs now resolve to CalendarStubProvider, both for the app's sync and for the
        // test's own queries in events() and reminders().
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
        // Without these grants, the calendar writes and notification posts the tests assert on
        // would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS)
        // The synchronous executor runs enqueued work on the calling thread. This has to happen
        // before launch so that WorkManager.getInstance returns this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun planSetupSyncsThePlanItsEventsAndTheDigest() {
        // A note with no "Week" or dash lines gives no plan, so the sheet shows the empty message
        // instead.
        open("nothingnotes://note/${save("Shopping", "")}").use {
            tap("More"); tap("Make a plan")
            show("No plan found in this note")
        }
        val noteId = save("Algebra", "<p>Week 1</p><p>- Sets</p><p>- Functions (3 days)</p><p>Week 2</p><p>- Limits</p>")
        open("nothingnotes://note/$noteId").use {
            tap("More"); tap("Make a plan")
            show("PLAN ALGEBRA"); show("2 blocks · 3 topics"); show("Phone calendar")
            tap("SYNC TO CALENDAR")
            show("OPEN PLANNER")
            // The plan is found through its note id, then its items are read straight from the DAO
            // after the sync tap.
            val items = runBlocking { dao.items(dao.getPlanForNote(noteId)!!.id) }
            assertEquals(listOf("Sets", "Functions", "Limits"), items.map { it.topic })
            // Comparing as sets: every item's event exists in the calendar and no other event rows
            // are there.
            assertEquals(items.map { it.eventId }.toSet(), events().toSet())
            // Every reminder row in the provider, one per event here, is set 30 minutes ahead.
            assertEquals(listOf(30, 30, 30), reminders())
            // Syncing also enqueues the daily digest under its unique work name.
            assertTrue(digests().isNotEmpty())
            // The test reminder is posted asynchronously, so waitFor keeps idling the looper until
            // it appears on the alarm channel.
            tap("Test reminder")
            waitFor { notifications(PlanAlarms.CHANNEL_ID).isNotEmpty() }
        }
    }

    @Test
    fun plannerShowsTodayAndTicksAnItemDone() {
        // Plain newline text works as well as HTML paragraphs.
        val planId = syncPlan(save("Algebra", "Week 1\n- Sets\n- Functions"))
        open("nothingnotes://planner").use {
            show("ALGEBRA")
            tap("Sets")
            // Ticking is written in the background, so the done flag is polled rather than read
            // once.
            waitFor { runBlocking { dao.items(planId).first { it.topic == "Sets" }.done } }
        }
    }

    @Test
    fun resyncEditAndDeleteAPlan() {
        val noteId = save("Algebra", "Week 1\n- Sets\n- Functions\n- Relations")
        val planId = syncPlan(noteId)
        // Topic to event id before the edit, so it can be compared after the resync.
        val before = runBlocking { dao.items(planId) }.associate { it.topic to it.eventId }
        // The note changes without a resync: "Functions" becomes the close "Function", "Relations"
        // is replaced by the new "Graphs". The plan keeps its old items until ⟳ is tapped.
        runBlocking { app.repository.saveNote(app.repository.getNote(noteId)!!.copy(content = "Week 1\n- Sets\n- Function\n- Graphs")) }
        open("nothingnotes://planner").use {
            tap("⟳")
            // Sets by fingerprint and Function by its likeness keep their events; Relations' goes.
            waitFor { runBlocking { dao.items(planId) }.let { items -> items.map { it.topic } == listOf("Sets", "Function", "Graphs") && items.all { it.eventId != null } } }
            val after = runBlocking { dao.items(planId) }.associate { it.topic to it.eventId }
            assertEquals(before["Sets"], after["Sets"])
            // The renamed topic inherits the event id that "Functions" had.
            assertEquals(before["Functions"], after["Function"])
            // The calendar now holds exactly the three current items' events, so the dropped
            // topic's event was deleted.
            assertEquals(after.values.toSet(), events().toSet())
            // ✎ reopens the plan sheet for this plan, now offering an update rather than a first
            // sync.
            tap("✎")
            show("PLAN ALGEBRA"); show("UPDATE CALENDAR")
            tap("Back")
            tap("🗑"); tap("Delete")
            // Deleting is confirmed in a dialog, then removes the plan row and every calendar
            // event it owned.
            waitFor { runBlocking { dao.getPlan(planId) } == null && events().isEmpty() }
        }
    }

    @Test
    fun classSoonAlarmStartsTheTimerOrOffersIt() {
        // The class is half an hour from now, today: the phone is set to a time zone where it is
        // about midday, so the run's hour does not matter.
        val zone = TimeZone.getDefault()
        // Example: at 09:xx UTC the offset is +3, making local time 12:xx; at 23:xx UTC it is −11,
        // again 12:xx. Adding 30 minutes then never crosses midnight.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).hour)))
        // The default zone is process-wide, so it is restored in finally even when an assertion
        // fails, keeping later tests on the original zone.
        try {
            classSoonAlarm()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun classSoonAlarm() {
        // Minutes since local midnight, plus 30. Example: at 12:10 this is 730 + 30 = 760, a class
        // at 12:40.
        val at = LocalTime.now().let { it.hour * 60 + it.minute } + 30
        syncPlan(save("Algebra", "Day 1\n- Sets"), startMinute = at)
        open("nothingnotes://planner").use {
            // As the app does at start-up and whenever plan items change.
            runBlocking { PlanAlarms.rescheduleToday(app) }
            // single() also checks that the reschedule left exactly one alarm, the one for the one
            // item.
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
            // The class instant is worked out in the zone set above, as the app's scheduling sees
            // it.
            val classAt = today.atTime(at / 60, at % 60).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // The alarm is due 15 minutes before class. Example: a class at 12:40 gives 12:25,
            // classAt − 900000 ms.
            assertEquals(classAt - 15 * 60_000L, alarm.triggerAtMs)
            assertEquals(PlanAlarms.ACTION_CLASS_SOON, shadowOf(alarm.operation!!).savedIntent.action)
            // Fired: the clock app's timer starts, and a countdown shows on the class channel.
            fire(alarm.operation!!)
            // nextStartedActivity takes the started intent off the shadow's queue, so the second
            // fire is checked on its own.
            assertEquals(AlarmClock.ACTION_SET_TIMER, shadowOf(app).nextStartedActivity.action)
            assertEquals("Sets — in 15 min", notifications(PlanAlarms.CHANNEL_ID).last().extras.getString(Notification.EXTRA_TITLE))
            // A refused timer launch is offered as an action instead.
            shadowOf(app).checkActivities(true)
            fire(alarm.operation!!)
            // The fallback notification carries exactly one action, which starts the timer on a
            // tap.
            assertEquals("START TIMER", notifications(PlanAlarms.CHANNEL_ID).last().actions.single().title)
        }
    }

    @Test
    fun dailyDigestPostsTodayAndSchedulesTheNext() {
        syncPlan(save("Algebra", "Day 1\n- Sets"))
        open("nothingnotes://planner").use {
            tap("⟳") // a resync schedules the digest again
            // waitFor polls because the resync's scheduling completes off the test thread.
            waitFor { digests().isNotEmpty() }
            val first = digests().single().id
            runScheduledWork()
            // Running the digest work posts today's items and enqueues the next one, which shows
            // up as an enqueued request with a new id.
            waitFor { digests().any { it.id != first } }
            // The digest title lists today's topics after "Today:".
            assertEquals("Today: Sets", notifications(PlanReminders.CHANNEL_ID).last().extras.getString(Notification.EXTRA_TITLE))
        }
    }

    private fun open(link: String): ActivityScenario<MainActivity> = rule.launchApp(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Returns the id the repository gives the new note.
     */
    private fun save(title: String, content: String): Long = runBlocking { app.repository.saveNote(Note(title = title, content = content)) }

    /**
     * Skips the sheet: the plan starts today on calendar 1 at startMinute, by default 19 × 60 =
     * 1140, that is 19:00. Returns the synced plan's id.
     */
    private fun syncPlan(noteId: Long, startMinute: Int = 19 * 60): Long = runBlocking {
        val note = app.repository.getNote(noteId)!!
        val settings = Plan(noteId = noteId, startEpochDay = today.toEpochDay(), calendarId = 1, startMinute = startMinute)
        app.planRepository.syncFromNote(noteId, note.title, note.content, settings).planId
    }

    private fun events(): List<Long> = column(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID).map { it.toLong() }

    private fun reminders(): List<Int> = column(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.MINUTES)

    /**
     * Reads one column from every row; the sequence ends at the first null, which comes once
     * moveToNext is false, and use closes the cursor.
     */
    private fun column(uri: Uri, name: String): List<Int> =
        app.contentResolver.query(uri, arrayOf(name), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }

    /**
     * Only enqueued requests count, so a digest that has run or was cancelled is not seen as
     * pending.
     */
    private fun digests(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("plan-daily-digest").get().filter { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Every notification the shadow has recorded on the given channel.
     */
    private fun notifications(channel: String): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

    private fun fire(alarm: android.app.PendingIntent) {
        alarm.send()
        // The PendingIntent's broadcast is delivered on the main looper, so it is idled before the
        // test checks the effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps what shows [what], scrolling a list or menu to it first. */
    private fun tap(what: String) {
        // Icon buttons such as ⟳ and 🗑 match by content description, text buttons by their text.
        val node = hasText(what) or hasContentDescription(what)
        scrollTo(node)
        // With several matches the first is used. performScrollTo fails for a node outside any
        // scrollable, so that error is ignored before the click, and settle lets the effects
        // finish.
        rule.onAllNodes(node).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        rule.settle()
    }

    /**
     * Substring match, so a phrase inside a longer line counts as shown.
     */
    private fun show(text: String) = scrollTo(hasText(text, substring = true))

    /** Waits until something matching [node] shows, scrolling each list to it. */
    private fun scrollTo(node: SemanticsMatcher) = try {
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Each scrollable is told to bring the node into view; failures from lists that lack
            // it are ignored, and nodes are looked up again by index because scrolling can
            // recompose them.
            rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
                .forEach { runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(node) } }
            rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        // On timeout, the whole semantics tree goes into the message to show what was on screen
        // instead.
        throw AssertionError("no ${node.description} on screen:\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    /** Waits for [done], running the main thread's clock on meanwhile (the editor saves after a delay). */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }
}

/*
 * Runs the app under Robolectric through EditorKit, with ProximityAlerts as a shadow for location
 * alerts. Each test acts in the editor, then checks the saved note, the alarms and the
 * notifications. The notes' reminders field is a comma-separated list of epoch millis, read back
 * with ReminderTimes.parse. Firing is done by hand: a scheduled alarm's operation or a
 * notification action is sent, or the location is changed. waitFor then polls until the database
 * and the notification shade both reach the expected state.
 */
package com.ixranex.nothingnotes.editor

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.performTextInput
import com.ixranex.nothingnotes.ProximityAlerts
import com.ixranex.nothingnotes.go
import com.ixranex.nothingnotes.placePhone
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.util.NoteReminders
import com.ixranex.nothingnotes.util.ReminderTimes
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Reminders and notifications, from the editor to the alarm, the notification and the note. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProximityAlerts::class])
class ReminderJobsTest : EditorKit() {

    /**
     * Fresh shadows on each read, so every assertion sees the current alarms and notifications.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Converts through the JVM's default zone, the same zone the app's reminder times are compared
     * in.
     */
    private fun millis(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun tomorrowAtNine() = millis(LocalDate.now().plusDays(1).atTime(9, 0))


    @Test
    fun timeReminderFiresANotificationThatOpensTheNote() {
        val id = note("Dentist", "<p>call them</p>")
        open(id).use {
            menu("Set reminder")
            tap("Tomorrow, 9 AM")
        }
        val at = tomorrowAtNine()
        assertEquals(listOf(at), ReminderTimes.parse(saved(id).reminders))
        // There must be exactly one alarm at that time. Sending its operation runs what the alarm
        // would run when it goes off.
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == at }
        alarm.operation!!.send()
        // Both conditions are polled together, so the assertions below see the notification and
        // the dropped time at once.
        waitFor { notifications.allNotifications.isNotEmpty() && saved(id).reminders.isEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals(NoteReminders.CHANNEL_ID, posted.channelId)
        // The notification reopens the note through the same link that open() uses.
        assertEquals("nothingnotes://note/$id", shadowOf(posted.contentIntent).savedIntent.dataString)
        // The fired time is dropped.
        assertEquals("", saved(id).reminders)

        // A reminder set on a note not saved yet is armed once the note has its id.
        launch("nothingnotes://new").use {
            // The reminder is set before the note has any text. The typing and the 1,500 ms settle
            // let it be saved and get an id.
            menu("Set reminder")
            tap("Tomorrow, 9 AM")
            body().performTextInput("Buy a gift")
            rule.settle(1_500)
        }
        val fresh = allNotes().single { it.content.contains("Buy a gift") }
        assertEquals(listOf(at), ReminderTimes.parse(fresh.reminders))
        // The armed alarm carries the new note's id in its "note_id" extra.
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == at && shadowOf(it.operation!!).savedIntent.getLongExtra("note_id", 0) == fresh.id })
    }

    @Test
    fun datesFoundInTheNoteBecomeReminders() {
        // The date is written in the text, and the tools find it from there.
        val id = note("Plans", "<p>Dentist on 12 March 2030 at 10am</p>")
        open(id).use {
            tap("Open toolbar", wait = 1_500)
            tap("Text tools", exact = true)
            tap("Find dates")
            see("Dates in this note")
            see("Dentist on 12 March 2030")
            // The button label is in capitals. Matching without exact ignores case.
            tap("REMIND ME")
        }
        // The found date becomes 10:00 local time on 12 March 2030.
        assertEquals(listOf(millis(LocalDateTime.of(2030, 3, 12, 10, 0))), ReminderTimes.parse(saved(id).reminders))

        val none = note("Nothing", "<p>no dates here</p>")
        open(none).use {
            tap("Open toolbar", wait = 1_500)
            tap("Text tools", exact = true)
            tap("Find dates")
            // It says so (a message that clears itself after a few seconds) and opens no sheet.
            seeNo("Dates in this note")
        }
        // Finding no dates stores no reminder.
        assertEquals("", saved(none).reminders)
    }

    @Test
    fun placeReminderIsStoredAndArrivalNotifies() {
        // Location permissions and a known position let the place sheet save where the phone is
        // now.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        placePhone(51.5, -0.12)
        val id = note("Shop", "<p>milk</p>")
        open(id).use {
            menu("Remind at a place")
            rule.settle(1_500)
            tap("Save place", exact = true)
        }
        saved(id).let {
            assertEquals(51.5, it.placeLat, 1e-6)
            assertEquals(-0.12, it.placeLng, 1e-6)
        }
        // Reopening shows that the menu knows a place reminder is set.
        open(id).use {
            tap("More")
            see("Change place reminder")
        }
        // Away, then arriving there: the alert the app armed fires.
        go(48.85, 2.35)
        // Away from the saved place, no notification may appear.
        rule.settle()
        assertTrue(notifications.allNotifications.isEmpty())
        go(51.5, -0.12)
        waitFor { notifications.allNotifications.isNotEmpty() }
        // The arrival notification is titled with the note's title.
        assertEquals("Shop", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun noteStuckToTheShadeIsUnpinnedFromItsNotification() {
        // Pinning posts one notification. Its UNPIN action must clear the flag and remove the
        // notification.
        val id = note("Pinned", "<p>keep this in view</p>")
        open(id).use { menu("Pin to shade") }
        assertTrue(saved(id).shadePinned)
        val posted = notifications.allNotifications.single()
        val unpin = posted.actions.single { it.title == "UNPIN" }
        unpin.actionIntent.send()
        waitFor { !saved(id).shadePinned && notifications.allNotifications.isEmpty() }
        assertFalse(saved(id).shadePinned)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun startingAgainRearmsFutureRemindersAndDropsPastOnes() {
        // One reminder is an hour old, and one is a day ahead.
        val now = System.currentTimeMillis()
        val past = now - 3_600_000L
        val future = now + 86_400_000L
        val id = note("Later", "<p>x</p>") { copy(reminders = "$past,$future", reminderAt = future) }
        note("On the shade", "<p>y</p>") { copy(shadePinned = true) }
        // The app starting again runs its start-up housekeeping.
        app.onCreate()
        waitFor { notifications.allNotifications.isNotEmpty() && ReminderTimes.parse(saved(id).reminders).size == 1 }
        assertEquals(listOf(future), ReminderTimes.parse(saved(id).reminders))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == future })
        assertFalse(alarms.scheduledAlarms.any { it.triggerAtTime == past })
        // The only notification is the pinned note's, so rearming fired nothing early.
        assertEquals("On the shade", notifications.allNotifications.single().extras.getString("android.title"))
        // The editor sees the remaining reminder and offers to edit it.
        open(id).use {
            tap("More")
            see("Edit reminder")
        }
    }
}

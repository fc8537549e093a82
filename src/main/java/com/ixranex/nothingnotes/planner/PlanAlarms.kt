/*
 * Arms and cancels per-item wake-up alarms for today's planned topics, and supplies the channel
 * and clock-timer intent used when they fire. rescheduleToday reads all plans and today's items
 * from the database and cancels each item's existing alarm. It then arms a new alarm at the plan's
 * start minus its pre-alert minutes, if that moment is still ahead. Arming and cancelling must
 * build the same request code, action and data URI, because those are what the system matches a
 * PendingIntent on; the extras only carry the payload the receiver reads.
 */
package com.ixranex.nothingnotes.planner

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.util.Log
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import java.time.LocalDate
import java.time.ZoneId

/**
 * Schedules the "class starting soon" alarm for every item of today whose plan has a
 * non-negative pre-alert time. The alarm fires that many minutes before the class and is
 * handled by [PlanAlarmReceiver].
 */
object PlanAlarms {
    /**
     * Shared with the receiver, which posts its reminder to this channel.
     */
    const val CHANNEL_ID = "planner_class"
    private const val TAG = "PlanAlarms"
    /**
     * Added to the item id to form each alarm's request code.
     */
    private const val REQUEST_BASE = 700_000

    /** The action of every class-soon alarm; [PlanAlarmReceiver] handles it. */
    const val ACTION_CLASS_SOON = "com.ixranex.nothingnotes.CLASS_SOON"
    const val EXTRA_TOPIC = "topic"
    const val EXTRA_SUB = "sub"
    const val EXTRA_CLASS_AT = "class_at"
    const val EXTRA_LEAD = "lead"
    const val EXTRA_TIMER = "timer"

    /**
     * Creates the channel only once, on Oreo and later. An existing channel is left untouched, so
     * changing its name or importance here does not reach devices that already have it.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Class starting",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Fires shortly before a scheduled topic begins"
                enableVibration(true)
            },
        )
    }

    /** Arms/cancels alarms for every item scheduled today, using each item's own plan settings. */
    suspend fun rescheduleToday(context: Context) {
        ensureChannel(context)
        val app = context.applicationContext
        val dao = NotesApp.get().database.planDao()
        val date = LocalDate.now()
        // Indexed by id so each item can find its plan. Items whose plan is not found are skipped
        // without being cancelled.
        val plans = dao.allPlans().associateBy { it.id }
        val items = dao.itemsOn(date.toEpochDay())
        val now = System.currentTimeMillis()

        for (item in items) {
            val plan = plans[item.planId] ?: continue
            // Always cancel first: a topic that was marked done, or whose plan changed to
            // "no reminder", must not keep its old alarm armed.
            cancel(app, item.id)
            if (plan.preAlertMinutes < 0 || item.done) continue

            // Worked example: startMinute 570 gives 9:30 local time today. With preAlertMinutes
            // 15, fireAt is 9:15.
            val classAt = date.atTime(plan.startMinute / 60, plan.startMinute % 60)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()

            val fireAt = classAt - plan.preAlertMinutes * 60_000L
            // Fire times already past are not armed, so a late call only covers classes still
            // ahead.
            if (fireAt > now) arm(app, plan, item, fireAt, classAt)
        }
    }

    /**
     * The class-soon broadcast for [topic] starting at [classAt]: [arm] schedules it, the plan
     * setup's "Test reminder" sends it at once.
     */
    internal fun classSoonIntent(
        context: Context, topic: String?, parent: String?, blockLabel: String?,
        classAt: Long, lead: Int, timer: Boolean,
    ): Intent = Intent(context, PlanAlarmReceiver::class.java).apply {
        action = ACTION_CLASS_SOON
        putExtra(EXTRA_TOPIC, topic)
        // Parent and block label are joined with a dot separator and blanks are dropped. If both
        // are blank the result is an empty string, which the receiver treats as no subtitle.
        putExtra(EXTRA_SUB, listOfNotNull(parent, blockLabel).filter { it.isNotBlank() }.joinToString("  ·  "))
        putExtra(EXTRA_CLASS_AT, classAt)
        putExtra(EXTRA_LEAD, lead)
        putExtra(EXTRA_TIMER, timer)
    }

    private fun arm(context: Context, plan: Plan, item: PlanItem, fireAt: Long, classAt: Long) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // The data URI carries the item id too, so two different items always produce distinct
        // intents for matching.
        val pending = PendingIntent.getBroadcast(
            context, REQUEST_BASE + item.id.toInt(),
            classSoonIntent(context, item.topic, item.parent, item.blockLabel, classAt, plan.preAlertMinutes, plan.glyphTimer)
                .apply { data = Uri.parse("nothingnotes://item/${item.id}") },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // From S on, exact alarms need the user's permission. Without it, the inexact idle-allowed
        // call is used, and the system may deliver that alarm later than fireAt.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        runCatching {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
        }.onFailure { Log.w(TAG, "could not arm alarm for item ${item.id}", it) }
    }

    private fun cancel(context: Context, itemId: Long) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none exists, so
        // cancelling an item that was never armed does nothing.
        val pending = PendingIntent.getBroadcast(
            context, REQUEST_BASE + itemId.toInt(),
            Intent(context, PlanAlarmReceiver::class.java).apply {
                action = ACTION_CLASS_SOON
                data = Uri.parse("nothingnotes://item/$itemId")
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        )
        if (pending != null) {
            am.cancel(pending)
            // The PendingIntent itself is cancelled as well as the alarm, so a later
            // FLAG_NO_CREATE lookup no longer finds it.
            pending.cancel()
        }
    }

    /**
     * Builds a clock-app timer intent that runs until [classAt], clamped to between one
     * minute and one hour.
     */
    fun timerIntent(topic: String, classAt: Long): Intent {
        // Examples: 10 minutes to go gives 600 seconds, a class already started gives 60, and two
        // hours ahead gives 3600.
        val seconds = ((classAt - System.currentTimeMillis()) / 1000L).coerceIn(60L, 3_600L)
        return Intent(AlarmClock.ACTION_SET_TIMER).apply {
            putExtra(AlarmClock.EXTRA_LENGTH, seconds.toInt())
            putExtra(AlarmClock.EXTRA_MESSAGE, topic)
            // Start the timer without showing the clock app's UI.
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            // Needed to start an activity from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}

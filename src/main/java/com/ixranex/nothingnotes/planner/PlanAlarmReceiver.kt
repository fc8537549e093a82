/*
 * Handles the broadcast armed before a planned topic. It reads the topic, subtitle, class start,
 * lead minutes and timer flag from the intent extras and tries to start a clock timer directly. It
 * then posts a high-priority reminder whose text and action depend on whether that launch worked.
 * The reminder counts down to the class start and opens the planner screen when tapped.
 */
package com.ixranex.nothingnotes.planner

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.R

/**
 * Receives the CLASS_SOON alarm armed by [PlanAlarms] shortly before a scheduled topic.
 *
 * Posts a reminder notification with a countdown to the class start and, when the plan has
 * the timer enabled, tries to start a timer in the clock app through
 * [PlanAlarms.timerIntent]. If that launch is refused, the notification offers a
 * "START TIMER" action instead.
 */
class PlanAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // A missing or blank topic falls back to a fixed label. The same text becomes the timer
        // message and, through its hash, the notification id.
        val topic = intent.getStringExtra(PlanAlarms.EXTRA_TOPIC).orEmpty().ifBlank { "Next topic" }
        val sub = intent.getStringExtra(PlanAlarms.EXTRA_SUB).orEmpty()
        val classAt = intent.getLongExtra(PlanAlarms.EXTRA_CLASS_AT, 0L)
        val lead = intent.getIntExtra(PlanAlarms.EXTRA_LEAD, 15)
        val wantsTimer = intent.getBooleanExtra(PlanAlarms.EXTRA_TIMER, true)

        // Make sure the channel exists before posting to it.
        PlanAlarms.ensureChannel(appContext)

        // The timer is built here, at delivery, so its length reflects the time left now rather
        // than when the alarm was armed.
        val timer = PlanAlarms.timerIntent(topic, classAt)
        val timerPending = PendingIntent.getActivity(
            appContext, NOTIF_TIMER,
            timer, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val open = Intent(appContext, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("nothingnotes://planner")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val openPending = PendingIntent.getActivity(
            appContext, NOTIF_OPEN,
            open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Try to start the timer directly; if the launch is refused, the notification below
        // offers it instead.
        val directLaunch = wantsTimer && runCatching { appContext.startActivity(timer) }.isSuccess

        val notification = NotificationCompat.Builder(appContext, PlanAlarms.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("$topic — in $lead min")
            .setContentText(buildString {
                // Example: sub "Algebra  ·  Block A" with a running timer gives "Algebra  ·  Block
                // A  ·  Timer running". With no sub and no timer wanted, the text is empty and
                // becomes "Starting soon".
                if (sub.isNotBlank()) append(sub)
                if (wantsTimer) {
                    if (isNotEmpty()) append("  ·  ")
                    append(if (directLaunch) "Timer running" else "Tap to start a timer")
                }
            }.ifBlank { "Starting soon" })
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setWhen(classAt)
            // Live countdown to the class start.
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
        // The timer action is only offered when the direct launch did not start it.
        if (wantsTimer && !directLaunch) {
            notification.addAction(0, "START TIMER", timerPending)
        }

        // Without the runtime notification permission nothing is posted, though a direct timer
        // launch above may already have started.
        if (PlanReminders.hasNotificationPermission(appContext)) {
            runCatching {
                // The topic hash is the id, so a later reminder with the same topic text replaces
                // the earlier one instead of stacking.
                NotificationManagerCompat.from(appContext)
                    .notify(topic.hashCode(), notification.build())
            }
        }
    }

    /**
     * Fixed request codes for the two activity PendingIntents. With FLAG_UPDATE_CURRENT, each new
     * reminder rewrites the previous timer PendingIntent with the new length and message.
     */
    private companion object {
        const val NOTIF_OPEN = 2
        const val NOTIF_TIMER = 1
    }
}

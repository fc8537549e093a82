/*
 * Manages the daily planner summary. scheduleNext finds the next digest moment across opted-in
 * plans and replaces a single unique WorkManager job with one delayed until then. notifyToday
 * posts the summary listing today's topics. Both use the digest channel, which is created on
 * demand, and a fixed notification id, so each summary replaces the last. The class-start receiver
 * also calls hasNotificationPermission before it posts.
 */
package com.ixranex.nothingnotes.planner

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.R
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Keeps one daily summary of today's topics scheduled at the earliest opted-in digest
 * time. Plans without "daily digest" switched on are skipped, and if none are switched on
 * nothing is scheduled and any pending summary is cancelled.
 */
object PlanReminders {
    /**
     * Enqueueing under this name with REPLACE keeps at most one pending summary.
     */
    private const val WORK_NAME = "plan-daily-digest"
    const val CHANNEL_ID = "planner_digest"
    /**
     * A fixed id, so a new summary overwrites the one still shown.
     */
    private const val NOTIF_ID = 4211

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Planner",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Daily list of the topics your plans schedule for today" }
        nm.createNotificationChannel(channel)
    }

    /**
     * Before TIRAMISU, posting needs no runtime permission, so this returns true there.
     */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Reads each plan and schedules the next summary at the EARLIEST opted-in digest time
     * in local time. Cancels the work if nothing is opted in.
     */
    suspend fun scheduleNext(context: Context) {
        val dao = NotesApp.get().database.planDao()
        // Plans may share a digest minute. Duplicates give equal times, and the earliest still
        // wins.
        val digestMinutes = dao.allPlans()
            .filter { it.dailyDigest }
            .map { it.digestMinute }
        val wm = WorkManager.getInstance(context)
        if (digestMinutes.isEmpty()) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }

        val now = LocalDateTime.now()
        fun nextAt(minute: Int): LocalDateTime {
            // The minute of day becomes a clock time. A time equal to now counts as passed and
            // moves to tomorrow.
            val todayAt = now.toLocalDate().atTime(minute / 60, minute % 60)
            return if (todayAt.isAfter(now)) todayAt else todayAt.plusDays(1)
        }
        // Earliest next summary across all opted-in plans
        val next = digestMinutes.map { nextAt(it) }.reduce { a, b -> if (a < b) a else b }
        // The delay is at least one second, covering a target that passed between the two clock
        // reads.
        val delayMs = (next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            - System.currentTimeMillis())
            .coerceAtLeast(1_000L)

        val req = OneTimeWorkRequest.Builder(DailyDigestWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE drops any summary still waiting, so repeated calls leave only the latest
        // schedule.
        wm.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, req)
    }

    /** One notification listing the topics scheduled for today. */
    fun notifyToday(context: Context, topics: List<String>) {
        // Nothing is posted for an empty list or without permission. The channel is only created
        // once a post will really happen.
        if (topics.isEmpty() || !hasNotificationPermission(context)) return
        ensureChannel(context)
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("nothingnotes://planner")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A single topic is named in the title; more are counted, for example "Today · 3 topics".
        val title = if (topics.size == 1) "Today: ${topics.first()}" else "Today · ${topics.size} topics"
        // with, not apply: the style's own apply(builder) member would be picked over the stdlib one.
        val style = with(NotificationCompat.InboxStyle()) {
            // The inbox style shows at most six lines. With 8 topics, the summary text reads "+2
            // more".
            topics.take(6).forEach { addLine("• $it") }
            if (topics.size > 6) setSummaryText("+${topics.size - 6} more")
            this
        }
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(topics.joinToString(" · "))
            .setStyle(style)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Posting failures are swallowed, so a summary that cannot be shown ends silently.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, n) }
    }
}

/*
 * Keeps a foreground progress notification visible while a local model run is in flight. Callers
 * use start with a label and stop when done; onStartCommand posts a first notification at once,
 * then a coroutine reposts it every second from an elapsed counter, the shared AiWork.estimate and
 * LocalLlm.phase. The estimate is read fresh on each tick, so it may be set or changed after the
 * service has started. onDestroy cancels the ticker and the scope so no update fires after the
 * service stops.
 */
package com.ixranex.nothingnotes.ai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.R
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a progress notification visible while a local
 * model run is in flight, updating it once per second.
 *
 * When an estimate is available the notification shows a countdown
 * ("about 6s left") and a determinate bar; otherwise the elapsed time.
 */
class AiWorkService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope; the scope lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var ticker: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val label = intent?.getStringExtra(EXTRA_LABEL) ?: "Working…"
        ensureChannel(this)
        // On O and later, a service started with startForegroundService must call startForeground
        // soon, so this runs before the ticker.
        startForegroundCompat(notification(label, 0, null))

        // A second start while running replaces the loop, so the new label takes over and elapsed
        // restarts from 0 instead of two tickers racing.
        ticker?.cancel()
        ticker = scope.launch {
            var elapsed = 0
            while (true) {
                getSystemService(NotificationManager::class.java)
                    ?.notify(NOTIFICATION_ID, notification(label, elapsed, AiWork.estimate))
                delay(1000)
                elapsed++
            }
        }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ticker?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun notification(label: String, elapsed: Int, estimate: Int?): Notification {
        // Tapping the notification opens the app.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // An estimate of null or 0 falls back to an indeterminate bar and an elapsed-time text.
        val determinate = estimate != null && estimate > 0
        // The bar is capped at 95 so it never looks finished early: estimate 10 and elapsed 4 give
        // 40, while elapsed 12 would give 120 and is held at 95.
        val progress = if (determinate) ((elapsed * 100) / estimate).coerceIn(0, 95) else 0
        val phase = when (LocalLlm.phase.value) {
            LocalLlm.Phase.LOADING -> "loading the model"
            LocalLlm.Phase.THINKING -> "writing"
            LocalLlm.Phase.IDLE -> "starting"
        }
        val text = if (determinate) {
            // With estimate 10 and elapsed 4 this is 6, shown as "about 6s left"; once the
            // estimate is overrun, left is 0 and the text switches to elapsed seconds.
            val left = (estimate - elapsed).coerceAtLeast(0)
            if (left > 0) "$phase · about ${left}s left" else "$phase · ${elapsed}s"
        } else {
            "$phase · ${elapsed}s"
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(label)
            .setContentText(text)
            // Determinate = a filling bar against the estimate; with no estimate,
            // fall back to the indeterminate one.
            .setProgress(100, progress, !determinate)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "ai_work"
        private const val EXTRA_LABEL = "label"

        /** Make sure the low-importance channel exists. */
        fun ensureChannel(context: Context) {
            // Channels only exist from API 26; older versions post without one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Text tools", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shown while a text tool is running"
                },
            )
        }

        /** Start the service, promoting the process to foreground. */
        fun start(context: Context, label: String) {
            val app = context.applicationContext
            val intent = Intent(app, AiWorkService::class.java).putExtra(EXTRA_LABEL, label)
            // Any exception from starting the service is swallowed, so the caller's work goes on
            // without the notification.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }
            }
        }

        fun stop(context: Context) {
            val app = context.applicationContext
            // Stopping triggers onDestroy, which ends the ticker; failures are ignored.
            runCatching { app.stopService(Intent(app, AiWorkService::class.java)) }
        }
    }
}

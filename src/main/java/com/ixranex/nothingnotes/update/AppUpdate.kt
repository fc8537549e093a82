package com.ixranex.nothingnotes.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Calm, user-choice updates: checks the published version file and
 * surfaces a quiet notification the user can dismiss or act on.
 * Never installs silently. Dismiss persists per published versionCode.
 */
object AppUpdate {
    /** The published update server, used unless the setting below names another. */
    const val DEFAULT_BASE = "https://203.0.113.10:8765"
    /** Setting (a Java system property) that points runs and tests at another update server. */
    const val BASE_PROPERTY = "nothingnotes.updateHost"
    val BASE: String get() = System.getProperty(BASE_PROPERTY, DEFAULT_BASE).trimEnd('/')
    val APK_URL: String get() = "$BASE/notes.apk"
    private val VERSION_URL: String get() = "$BASE/notes.version"
    private const val PREFS = "update"
    private const val KEY_DISMISSED = "dismissed_version"
    private const val ID = 8801
    private const val CHANNEL = "updates"

    /** Returns published versionCode if newer than installed, else null (also on any error). */
    suspend fun available(context: Context): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4_000
                readTimeout = 4_000
            }
            if (conn.responseCode != 200) return@runCatching null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val published = json.optInt("versionCode", -1)
            val installed = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            ).toInt()
            if (published > installed) published else null
        }.getOrNull()
    }

    fun dismissed(context: Context, version: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_DISMISSED, -1) >= version
    }

    fun dismiss(context: Context, version: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_DISMISSED, version).apply()
    }

    /** "Update now" — broadcast to UpdateReceiver, which downloads + prompts install. */
    fun install(context: Context) {
        context.sendBroadcast(
            Intent(UpdateReceiver.ACTION_DO_UPDATE).setPackage(context.packageName)
        )
    }

    /** One quiet notification, single-tap UPDATE action. */
    fun notify(context: Context, version: Int) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val pending = PendingIntent.getBroadcast(
            context, 71,
            Intent(UpdateReceiver.ACTION_DO_UPDATE).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL) else Notification.Builder(context)
        nm.notify(
            ID,
            builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Nothing Notes update available")
                .setContentText("Version $version — tap to install")
                .setAutoCancel(true)
                .setContentIntent(pending)
                .addAction(Notification.Action.Builder(null, "UPDATE", pending).build())
                .build()
        )
    }
}

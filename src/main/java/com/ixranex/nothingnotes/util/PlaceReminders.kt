package com.ixranex.nothingnotes.util

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Place reminders: the platform's [LocationManager] watches a circle around the note's place and,
 * on arrival, [PlaceReminderReceiver] posts the note's notification. Needs nothing from Play
 * services. One alert per note, keyed by its id; it stays armed until [unregister].
 */
object PlaceReminders {
    /** Either grant is enough: a coarse fix still tells the phone it has arrived. */
    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    private const val RADIUS_METERS = 150f

    fun hasPermission(context: Context): Boolean = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Watches [lat], [lng] for the note, replacing any place it was watched for before. */
    fun register(context: Context, noteId: Long, lat: Double, lng: Double) {
        val app = context.applicationContext
        val lm = app.getSystemService(LocationManager::class.java) ?: return
        unregister(app, noteId)
        val pi = pendingIntent(app, noteId, create = true) ?: return
        // Without a location grant the platform throws; the place stays stored and is simply not
        // watched. Other failures of the location service are treated the same way.
        runCatching { lm.addProximityAlert(lat, lng, RADIUS_METERS, -1L, pi) }
    }

    fun unregister(context: Context, noteId: Long) {
        val app = context.applicationContext
        val pi = pendingIntent(app, noteId, create = false) ?: return
        runCatching { app.getSystemService(LocationManager::class.java)?.removeProximityAlert(pi) }
        pi.cancel()
    }

    private fun pendingIntent(context: Context, noteId: Long, create: Boolean): PendingIntent? {
        val intent = Intent(context, PlaceReminderReceiver::class.java).apply {
            action = "com.ixranex.nothingnotes.PLACE_REMINDER"
            data = Uri.parse("nothingnotes://place/$noteId")
            putExtra(NoteReminders.EXTRA_NOTE_ID, noteId)
        }
        // Mutable, so the platform can add LocationManager.KEY_PROXIMITY_ENTERING to it.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or mutable
        return PendingIntent.getBroadcast(context, noteId.toInt(), intent, flags)
    }
}

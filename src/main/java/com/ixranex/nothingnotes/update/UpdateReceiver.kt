/*
 * Turns the update broadcast into an APK download and then an installer launch. AppUpdate.install
 * and the notification's action send ACTION_DO_UPDATE. That enqueues a DownloadManager job for
 * AppUpdate.APK_URL and saves its id. The later ACTION_DOWNLOAD_COMPLETE broadcast is handled only
 * when it carries that saved id, so the two branches must run in that order. The id lives in the
 * same "update" preference file as AppUpdate's dismissed version, under its own key.
 */
package com.ixranex.nothingnotes.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

/**
 * Downloads the published APK via DownloadManager and opens the system
 * installer when it lands. Opening the installer is the user choice — the
 * package manager still asks for approval.
 */
class UpdateReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DO_UPDATE = "com.ixranex.nothingnotes.DO_UPDATE"
        private const val PREFS = "update"
        private const val KEY_ID = "dl_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_DO_UPDATE -> {
                val dm = context.getSystemService(DownloadManager::class.java) ?: return
                val req = DownloadManager.Request(Uri.parse(AppUpdate.APK_URL))
                    .setTitle("Nothing Notes update")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setDestinationInExternalFilesDir(
                        context, Environment.DIRECTORY_DOWNLOADS, "notes_update.apk"
                    )
                val id = dm.enqueue(req)
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_ID, id).apply()
            }
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The defaults -1 and -2 differ, so a missing saved id or a missing extra never
                // counts as a match. Completions for any other download are ignored.
                val expected = prefs.getLong(KEY_ID, -1L)
                val got = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2L)
                if (expected != got) return
                val dm = context.getSystemService(DownloadManager::class.java) ?: return
                val uri = dm.getUriForDownloadedFile(got) ?: return
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity. The read grant lets the installer open the content Uri that
                // DownloadManager returned.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
    }
}

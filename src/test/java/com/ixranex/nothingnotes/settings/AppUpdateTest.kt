/*
 * Serves a temp folder holding a version file and a four-byte APK from a local Python process,
 * points the app at it through a system property, then drives the settings screen. The test plays
 * DownloadManager's side: it reads the request the app filed, fetches its URL itself, marks it
 * successful and broadcasts completion. It then checks that the app started the installer
 * activity, and finally that skipping hides the offer for good.
 */
package com.ixranex.nothingnotes.settings

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixranex.nothingnotes.app
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.update.AppUpdate
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * App update: the settings screen asks the update server (stubs/fileserver.py on this machine,
 * through the nothingnotes.updateHost setting) for a newer version, notifies, downloads the APK on
 * "Update" and opens the installer once DownloadManager (its shadow, played here) is done; a skipped
 * version stays hidden.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalledOrSkipped() {
        val folder = Files.createTempDirectory("updates").toFile()
        File(folder, "notes.version").writeText("""{"versionCode": 2}""")
        File(folder, "notes.apk").writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        // Port 0 lets the server choose a free port. Merging stderr into stdout makes the startup
        // line the first one read below.
        val server = ProcessBuilder("python3", "stubs/fileserver.py", folder.path, "0").redirectErrorStream(true).start()
        try {
            // readLine blocks until the server prints its start line; the base URL is whatever
            // follows " on ". It must be set before settings opens so the update check uses it.
            System.setProperty(AppUpdate.BASE_PROPERTY, server.inputStream.bufferedReader().readLine().substringAfter(" on ").trim())
            rule.openSettings().use {
                rule.tapText("Update to version 2")
                val nm = app.getSystemService(NotificationManager::class.java)
                // Besides the on-screen offer, a notification with this title has to have been
                // posted.
                assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Nothing Notes update available" })

                // DownloadManager's part: the request names the server's APK; it is fetched and marked done.
                val dm = app.getSystemService(DownloadManager::class.java)
                val downloads = Shadow.extract<ShadowDownloadManager>(dm)
                rule.waitOn { downloads.requestCount == 1 }
                // The app keeps its download id under "dl_id" in the "update" preferences; −1
                // means none was stored.
                val id = app.getSharedPreferences("update", 0).getLong("dl_id", -1)
                val request = shadowOf(downloads.getRequest(id))
                assertEquals(AppUpdate.APK_URL, request.uri.toString())
                // Fetching the requested URL returns the 4 bytes written above, so the request
                // points at the running server.
                assertEquals(4, URL(request.uri.toString()).readBytes().size)
                request.status = DownloadManager.STATUS_SUCCESSFUL
                // The completion broadcast carries the id, which lets the app match it to its own
                // download.
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
                rule.settle(300)
                // The activity started after the completion must open the downloaded file as an
                // installable package.
                val installer = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, installer.action)
                assertEquals("application/vnd.android.package-archive", installer.type)

                rule.tapText("Skip version 2")
                // The offer's text is polled until it is gone, since skipping updates the screen
                // asynchronously.
                rule.waitOn { rule.onAllNodes(androidx.compose.ui.test.hasText("Update to version 2")).fetchSemanticsNodes().isEmpty() }
                assertTrue(AppUpdate.dismissed(app, 2))
            }
        } finally {
            // In finally, so the Python process ends even when an assertion fails.
            server.destroy()
        }
    }
}

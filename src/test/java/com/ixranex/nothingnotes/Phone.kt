package com.ixranex.nothingnotes

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.RecognizerIntent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSensor

// The phone's own parts, played as the phone would and no further, for the start and the job tests:
// its accelerometer, touch screen, location, fingerprint sensor, speech recogniser and scheduler.

/** Gives the phone an accelerometer, which MotionShortcuts looks for when the editor opens. */
fun addAccelerometer() =
    shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

private fun accelerate(x: Float, y: Float, z: Float) {
    val sensors = app.getSystemService(SensorManager::class.java)!!
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(x, y, z)).build()
    )
}

/** A shake: hard swings back and forth. */
fun shake() = repeat(4) { i -> accelerate(if (i % 2 == 0) 30f else -30f, 9.8f, 0f) }

/**
 * Two knocks on the back: sharp spikes with the phone still between them, a fifth of a second
 * apart in real time (MotionShortcuts reads System.currentTimeMillis).
 */
fun knock() = repeat(2) { i ->
    if (i > 0) Thread.sleep(200)
    accelerate(0f, 0f, 18f)
    accelerate(0f, 0f, 9.8f)
}

/** [fingers] fingers tap the node at once, side by side. */
fun SemanticsNodeInteraction.fingerTap(fingers: Int) = performTouchInput {
    repeat(fingers) { down(it, center + Offset((it - (fingers - 1) / 2f) * 120f, 0f)) }
    repeat(fingers) { up(it) }
}

/** A finger presses on the node and moves by [by] px (across the page by default). */
fun SemanticsNodeInteraction.drag(by: Offset = Offset(200f, 120f)) = performTouchInput { swipe(center, center + by, 300) }

/** Where the phone is: its last fix, which a location lookup reads. */
fun placePhone(lat: Double, lng: Double) {
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

/** The phone moves to [lat], [lng]; a proximity alert whose circle it enters fires. Needs [ProximityAlerts]. */
fun go(lat: Double, lng: Double) {
    placePhone(lat, lng)
    Shadow.extract<ProximityAlerts>(app.getSystemService(LocationManager::class.java)).moved(lat, lng)
}

/**
 * LocationManager as Robolectric plays it, with the proximity alerts that it records nowhere kept:
 * each fires, with KEY_PROXIMITY_ENTERING, on the first fix inside its circle after one outside
 * or none, as the platform sends them. A test that moves the phone names it in @Config(shadows).
 */
@Implements(LocationManager::class)
class ProximityAlerts : ShadowLocationManager() {
    private class Alert(val lat: Double, val lng: Double, val radius: Float, val intent: PendingIntent) {
        var inside = false
    }

    private val alerts = mutableListOf<Alert>()

    @Implementation
    protected fun addProximityAlert(latitude: Double, longitude: Double, radius: Float, expiration: Long, intent: PendingIntent) {
        alerts.removeAll { it.intent == intent }
        alerts += Alert(latitude, longitude, radius, intent)
    }

    @Implementation
    protected fun removeProximityAlert(intent: PendingIntent) {
        alerts.removeAll { it.intent == intent }
    }

    fun moved(lat: Double, lng: Double) = alerts.toList().forEach { alert ->
        val metres = FloatArray(1).also { Location.distanceBetween(lat, lng, alert.lat, alert.lng, it) }[0]
        val entered = metres <= alert.radius && !alert.inside
        alert.inside = metres <= alert.radius
        if (entered) alert.intent.send(app, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
    }
}

/** Whether a fingerprint is enrolled on the phone. */
fun enrolFingerprint(enrolled: Boolean) =
    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(enrolled)

/** A finger on the sensor answers the open biometric prompt. */
fun touchSensor() {
    checkNotNull(ShadowBiometricPrompt.getCurrentPrompt()) { "no fingerprint prompt is open" }
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
}

/** The speech recogniser hears [words]: the answer to the activity's request [asked]. */
fun Activity.say(asked: Intent, words: String) = shadowOf(this).receiveResult(
    asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)),
)

/**
 * The scheduler's part: the app's waiting work runs as its time comes (its delay met). Needs the
 * test WorkManager (WidgetHost or a test starts it). Gives the workers' names.
 */
fun runScheduledWork(): List<String> {
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        .mapNotNull { work -> work.tags.firstOrNull { it.startsWith(app.packageName) }?.also { driver.setInitialDelayMet(work.id) } }
}

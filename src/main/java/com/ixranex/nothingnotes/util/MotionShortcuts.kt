package com.ixranex.nothingnotes.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlin.math.sqrt

/** How far past gravity (m/s²) a sample must swing to count toward a shake. */
private const val SHAKE_FORCE = 13f
/** Swings needed within [SHAKE_WINDOW_MILLIS] for one shake. */
private const val SHAKE_SWINGS = 3
private const val SHAKE_WINDOW_MILLIS = 800L
/** Quiet time after a shake before another can fire. */
private const val SHAKE_REST_MILLIS = 1_200L

/**
 * Listens to the accelerometer while [enabled]: a shake (a few hard swings in under a second)
 * calls [onShake], and two knocks on the back of the phone, as [BackTapDetector] reads them, call
 * [onBackTap]. The listener is removed when disabled or when the caller leaves composition.
 */
@Composable
fun MotionShortcuts(enabled: Boolean, onShake: () -> Unit, onBackTap: () -> Unit) {
    val context = LocalContext.current
    val shake by rememberUpdatedState(onShake)
    val backTap by rememberUpdatedState(onBackTap)
    DisposableEffect(enabled) {
        val sensors = context.getSystemService(SensorManager::class.java)
        val accel = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (!enabled || sensors == null || accel == null) return@DisposableEffect onDispose { }
        val taps = BackTapDetector()
        val swings = ArrayDeque<Long>()
        var restUntil = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val (x, y, z) = event.values
                val now = System.currentTimeMillis()
                if (taps.onSample(x, y, z, now)) backTap()
                if (now < restUntil) return
                val swing = sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH
                if (swing > SHAKE_FORCE || swing < -SHAKE_FORCE) swings.addLast(now)
                while (swings.isNotEmpty() && now - swings.first() > SHAKE_WINDOW_MILLIS) swings.removeFirst()
                if (swings.size >= SHAKE_SWINGS) {
                    swings.clear()
                    restUntil = now + SHAKE_REST_MILLIS
                    shake()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        sensors.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME)
        onDispose { sensors.unregisterListener(listener) }
    }
}

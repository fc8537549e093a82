package com.ixranex.nothingnotes.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Master switch for reading device orientation and for the layer effects that
 * ride it. The phone's tilt is exposed as an offset in -1f..1f.
 */
private const val TILT_ENABLED = false

/** Normalised device tilt within ±1f range. */
val LocalTilt: ProvidableCompositionLocal<State<Offset>> = compositionLocalOf { mutableStateOf(Offset.Zero) }

/**
 * A normalised tilt is only ever meaningful as a bounded [-1, 1] vector; a
 * non-finite component falls back to [Offset.Zero].
 */
val Offset.safeTilt: Offset
    get() = if (x.isFinite() && y.isFinite()) this else Offset.Zero

/**
 * Returns the device tilt normalised to -1f..1f via TYPE_GAME_ROTATION_VECTOR,
 * falling back to TYPE_ROTATION_VECTOR.
 */
@Composable
fun rememberTilt(enabled: Boolean = true): State<Offset> {
    val context = LocalContext.current
    val tilt = remember { mutableStateOf(Offset.Zero) }

    // TILT_ENABLED is a constant, so while it is false no sensor is registered and the returned
    // state stays at Offset.Zero.
    if (TILT_ENABLED) {
        // Keyed on enabled, so toggling it disposes the old listener before the effect runs again.
        DisposableEffect(enabled) {
            if (!enabled) {
                // Disabling snaps tilt back to zero so dependent layers return to rest.
                tilt.value = Offset.Zero
                return@DisposableEffect object : DisposableEffectResult {
                    override fun dispose() = Unit
                }
            }

            val sensorManager = context.getSystemService(SensorManager::class.java)
            val sensor = sensorManager
                ?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
                ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            // Without a sensor the state keeps its current value and there is nothing to
            // unregister.
            if (sensorManager == null || sensor == null) {
                return@DisposableEffect object : DisposableEffectResult {
                    override fun dispose() = Unit
                }
            }

            val listener = object : SensorEventListener {
                // Reusable scratch buffers — this fires at SENSOR_DELAY_GAME, so we
                // must not allocate a fresh matrix/orientation/quaternion per event.
                private val rotationMatrix = FloatArray(9)
                private val orientation = FloatArray(3)
                private val quaternion = FloatArray(4)

                // The orientation captured from the very first sensor event. Tilt is
                // measured as a *delta from this baseline* rather than an absolute
                // angle, so details react however the phone happens to be held. A
                // whole-body turn (yaw) does not move the pitch/roll channels, so it
                // is ignored, while rolling left/right and tipping fore/aft each
                // give a response.
                private var basePitch = Float.NaN
                private var baseRoll = 0f

                override fun onSensorChanged(event: SensorEvent) {
                    // Only x, y, z and w are copied; any further entries in the event are dropped.
                    val count = minOf(event.values.size, quaternion.size)
                    System.arraycopy(event.values, 0, quaternion, 0, count)
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, quaternion)
                    SensorManager.getOrientation(rotationMatrix, orientation)
                    val pitch = orientation[1]
                    val roll = orientation[2]
                    // Checked before the baseline is captured, so an unusable first reading never
                    // becomes the baseline.
                    if (!pitch.isFinite() || !roll.isFinite()) return

                    if (basePitch.isNaN()) {
                        basePitch = pitch
                        baseRoll = roll
                        return
                    }

                    // Roll drives x and pitch drives y; a 0.175 rad change from the baseline gives
                    // 0.5, and 0.35 rad or more clamps to 1.
                    val next = Offset(
                        ((roll - baseRoll) / RANGE).coerceIn(-1f, 1f),
                        ((pitch - basePitch) / RANGE).coerceIn(-1f, 1f),
                    )
                    // Smoothly chase the target so jittery sensor data never makes a
                    // dependent layer visibly flicker between a few states.
                    tilt.value = (tilt.value + (next - tilt.value) * SMOOTHING).safeTilt
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
            }

            // dispose unregisters this listener, so it never outlives the effect.
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
            object : DisposableEffectResult {
                override fun dispose() = sensorManager.unregisterListener(listener)
            }
        }
    }

    return tilt
}

/**
 * Each event closes 10% of the gap to the target: from 0 chasing 1, tilt goes 0.1, 0.19, 0.271.
 */
private const val SMOOTHING = 0.10f
/** ~20° of tip from the baseline angle maps to the full ±1f range. */
private const val RANGE = 0.35f

// ── Layer effects ───────────────────────────────────────────────────────────
//
// These effects ride the device tilt; while TILT_ENABLED is off they return the
// modifier unchanged.
// ───────────────────────────────────────────────────────────────────────────
/** How far a layer of depth 1 travels at full tilt. */
private object Depth {
    val travel = 8.dp
}

/** Translates by depth-scaled tilt. Returns this unchanged while tilt is off. */
@Composable
fun Modifier.parallax(depth: Float): Modifier {
    if (!TILT_ENABLED) return this
    val tilt by LocalTilt.current
    // Tilt is read inside the layer block, so changes update the layer without recomposing.
    return graphicsLayer {
        val x = tilt.x * depth * Depth.travel.toPx()
        val y = tilt.y * depth * Depth.travel.toPx()
        translationX = if (x.isFinite()) x else 0f
        translationY = if (y.isFinite()) y else 0f
    }
}

/** Radial frost wash that tracks device tilt. Returns this unchanged while tilt is off. */
@Composable
fun Modifier.depthWash(colour: Color): Modifier {
    if (!TILT_ENABLED) return this
    val tilt by LocalTilt.current
    return drawBehind {
        val x = tilt.x.let { if (it.isFinite()) it else 0f }
        val y = tilt.y.let { if (it.isFinite()) it else 0f }
        // At zero tilt the centre sits at 50% width and 34% height; full tilt moves it to 72%
        // width and 52% height.
        val centre = Offset(x = size.width * (0.5f + x * 0.22f), y = size.height * (0.34f + y * 0.18f))
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(colour.copy(alpha = 0.09f), Color.Transparent),
                center = centre,
                radius = size.maxDimension * 0.72f,
            ),
        )
    }
}

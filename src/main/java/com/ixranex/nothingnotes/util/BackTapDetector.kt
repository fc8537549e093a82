package com.ixranex.nothingnotes.util

import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detects deliberate two-tap gestures from accelerometer samples: a pair of
 * sharp spikes (phone taps) separated by ~0.1-0.6 s. Each spike only counts
 * as a tap if the device settled (calm) since the previous spike.
 */
class BackTapDetector(
    private val spike: Float = 5.5f,            // m/s^2 above/below gravity = a "tap"
    private val calm: Float = 1.6f,             // below this counts as still between taps
    private val pairWithinMillis: Long = 600,   // the two taps must land within this span...
    private val pairAfterMillis: Long = 90,     //   ...but at least this far apart
    private val restMillis: Long = 900,         // cool-down after a trigger
) {
    private var armed = true
    private var firstTapAt = -1_000_000L
    private var lastTriggerAt = -1_000_000L

    /** Feed each accelerometer sample; returns true exactly once per valid two-tap. */
    fun onSample(x: Float, y: Float, z: Float, now: Long): Boolean {
        if (now - lastTriggerAt < restMillis) return false          // cool-down

        val g = sqrt(x * x + y * y + z * z)
        val dev = abs(g - SensorManager.GRAVITY_EARTH)

        if (dev < calm) {                                          // settled -> re-arm for next double
            armed = true
            return false
        }
        if (dev < spike) {                                         // ambiguous motion: disarm until calm
            armed = false
            return false
        }
        if (!armed) return false                                   // motion since last tap -> ignore

        armed = false                                              // sharp spike = a tap; ignore until calm
        val gap = now - firstTapAt
        if (firstTapAt == -1_000_000L || gap > pairWithinMillis || gap < pairAfterMillis) {
            firstTapAt = now                                       // first tap (or stale/too-soon) -> wait for second
            return false
        }
        // Valid second tap within the pair window.
        firstTapAt = -1_000_000L
        lastTriggerAt = now
        return true
    }
}

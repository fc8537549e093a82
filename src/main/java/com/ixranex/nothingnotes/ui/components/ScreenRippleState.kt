package com.ixranex.nothingnotes.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State holder for an ambient, screen-wide water-ripple.
 *
 * Up to [maxWaves] concurrent fronts are kept, each expanding from an origin
 * with a gentle ease-out so the eye reads it as slow ambient water.
 *
 * The ripple is **fully opt-out** ([enabled] = `false` → no-op).
 *
 * Two modes:
 *  - **Ambient**: [startPulse] runs a pulse loop that emits slow waves around
 *    a jittered origin every few seconds until cancelled.
 *  - **Directed**: [emit] fires a specific wave at a known origin.
 *
 * Optional [lens] describes the footprint of the current transition.
 */
class ScreenRippleState {

    /** Internal particle: a running wave front. */
    internal class Wave(
        /** Wave-local origin in pixels. */
        val origin: Offset,
        /** 0 → 1 radial progress. */
        val progress: Animatable<Float, AnimationVector1D>,
        /** Per-wave wavelength multiplier (1 = default). */
        val wavelength: Float,
    )

    internal val waves: SnapshotStateList<Wave> = mutableStateListOf()
    private var pulseJob: Job? = null

    /** Maximum simultaneous fronts. Older waves are dropped on overflow. */
    internal var maxWaves: Int = 4

    /** Hooks the coroutine scope used to drive wave animations. */
    internal var hostScope: CoroutineScope? = null

    /**
     * Optional lens footprint for the current transition; `null` when no
     * transition is active.
     */
    internal var lens: Lens? by mutableStateOf(null)

    /** Whether the ripple is active. */
    internal var enabled: Boolean = true

    fun startPulse(scope: CoroutineScope, origin: Offset) {
        if (!enabled) return

        // Avoid spawning duplicates.
        if (pulseJob?.isActive == true) return
        pulseJob = scope.launch {
            while (isActive) {
                // Offsets each axis by up to 55 px either way.
                val jitter = Offset(
                    x = (Math.random().toFloat() - 0.5f) * 110f,
                    y = (Math.random().toFloat() - 0.5f) * 110f,
                )
                // Without a hostScope, the wave runs as a child of the pulse job, so stopPulse
                // also cancels it and clears it from the list.
                emit(
                    scope = this,
                    origin = origin + jitter,
                    wavelength = 1.9f,
                    durationMillis = 6_600,
                )
                // Waits 2,600–3,800 ms while each wave lasts 6,600 ms, so about two fronts
                // overlap.
                val wait = (Math.random() * 1_200).toLong() + 2_600L
                delay(wait)
            }
        }
    }

    fun stopPulse() {
        pulseJob?.cancel()
        pulseJob = null
    }

    fun emit(
        scope: CoroutineScope,
        origin: Offset,
        wavelength: Float = 1f,
        durationMillis: Int = 4_200,
    ) {
        // If disabled after startPulse, the loop keeps running but adds nothing.
        if (!enabled) return
        // Soft-cap concurrent fronts.
        if (waves.size >= maxWaves) waves.removeAt(0)
        val w = Wave(origin, Animatable(0f), wavelength)
        waves.add(w)
        (hostScope ?: scope).launch {
            try {
                w.progress.animateTo(
                    1f,
                    animationSpec = tween(durationMillis, easing = CubicBezierEasing(0.1f, 0.75f, 0.3f, 1f)),
                )
            } finally {
                // Runs on completion or cancellation, so a front never lingers; if the cap already
                // evicted it, this removal does nothing.
                waves.remove(w)
            }
        }
    }

    /** Lens-shaped footprint for the current transition. */
    data class Lens(
        val centre: Offset,
        val halfSize: Size,
        val cornerPx: Float,
        /** 0..1 visibility. */
        val open: Float = 1f,
    )
}

/*
 * Plays haptic feedback for named UI actions through up to three tiers: a primitive composition,
 * then in most actions a predefined OS effect, then a view haptic constant. Every action returns
 * without vibrating when enabled is false. Each tier reports success, so the next tier is tried
 * only when the previous one failed. The vibrator and the composition gate are resolved lazily
 * once and shared by all actions. Inside tryComposition, CompositionScope records each primitive
 * id so that support for the whole sequence is checked before anything plays.
 */
package com.ixranex.nothingnotes.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Composition-based haptics. Each action is mapped to a sequence of
 * primitive vibrations with explicit amplitude and timing.
 *
 * A predefined OS effect or view haptic is only used when a composition is not available.
 */
class HapticBus(
    private val view: View,
    val enabled: Boolean
) {

    /**
     * Resolved on first use: on S and later it comes from VibratorManager, and on earlier releases
     * from the deprecated single service. A missing service or a failed cast gives null, which
     * makes both vibrator tiers report failure.
     */
    private val vibrator: Vibrator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = view.context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            mgr?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            view.context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Coarse gate checked once, needing R plus CLICK and TICK support. When false, tryComposition
     * fails before building anything, so actions go straight to their predefined or view tier.
     */
    private val supportsComposition: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            vibrator?.areAllPrimitivesSupported(
                VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_TICK
            ) == true
    }

    /** Sharp press onset. */
    fun touchDown() {
        if (!enabled) return
        // touchDown and touchUp have no predefined tier, so a failed composition falls directly to
        // the view haptic.
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.35f) }) return
        viewFallback(HapticFeedbackConstants.KEYBOARD_PRESS)
    }

    /** Soft release. */
    fun touchUp() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.22f) }) return
        viewFallback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** Light tick. */
    fun tick() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.6f) }) return
        if (tryPredefined(VibrationEffect.EFFECT_TICK)) return
        viewFallback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** Crisp single click. */
    fun press() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f) }) return
        if (tryPredefined(VibrationEffect.EFFECT_CLICK)) return
        viewFallback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** Crisp single click. Same as [press]. */
    fun click() = press()

    /** Lighter click. */
    fun tap() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.5f) }) return
        if (tryPredefined(VibrationEffect.EFFECT_TICK)) return
        viewFallback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /** Medium click. */
    fun medium() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f) }) return
        if (tryPredefined(VibrationEffect.EFFECT_CLICK)) return
        viewFallback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** Heavy commit: a thud followed by a click. */
    fun heavy() {
        if (!enabled) return
        if (tryComposition {
                primitive(VibrationEffect.Composition.PRIMITIVE_THUD, 0.9f)
                // The delay counts from the end of the previous primitive, so the click lands 18
                // ms after the thud.
                primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.55f, delayMs = 18)
            }
        ) return
        if (tryPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)) return
        viewFallback(HapticFeedbackConstants.LONG_PRESS)
    }

    /** Long press. Same as [heavy]. */
    fun longPress() = heavy()

    /** Pick up: the firm click that [release] answers. */
    fun grab() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.9f) }) return
        if (tryPredefined(VibrationEffect.EFFECT_CLICK)) return
        viewFallback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** Drop, settle, commit release. */
    fun release() {
        if (!enabled) return
        if (tryComposition { primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.6f) }) return
        if (tryPredefined(VibrationEffect.EFFECT_CLICK)) return
        viewFallback(HapticFeedbackConstants.CONTEXT_CLICK)
    }

    fun success() {
        if (!enabled) return
        if (tryComposition {
                // QUICK_RISE is outside the coarse gate, so on a device lacking it the whole pair
                // is skipped in favour of EFFECT_DOUBLE_CLICK.
                primitive(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, 0.6f)
                primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, delayMs = 40)
            }
        ) return
        if (tryPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)) return
        viewFallback(HapticFeedbackConstants.CONFIRM)
    }

    fun warning() {
        if (!enabled) return
        if (tryComposition {
                primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.7f)
                primitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.5f, delayMs = 90)
            }
        ) return
        if (tryPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)) return
        viewFallback(HapticFeedbackConstants.REJECT)
    }

    fun error() {
        if (!enabled) return
        if (tryComposition {
                primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f)
                // Three pulses separated by gaps of 60 ms and then 40 ms; THUD support is checked
                // inside tryComposition, not here.
                primitive(VibrationEffect.Composition.PRIMITIVE_THUD, 0.9f, delayMs = 60)
                primitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, delayMs = 40)
            }
        ) return
        if (tryPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)) return
        viewFallback(HapticFeedbackConstants.REJECT)
    }

    /**
     * Returns true only when the device supports every primitive the block adds and vibrate
     * returned without throwing. Anything else, including a throwable from the block, yields false
     * so the caller moves on to its next fallback.
     */
    private inline fun tryComposition(block: CompositionScope.() -> Unit): Boolean {
        // Checked first so that a device without composition support never allocates a
        // composition.
        if (!supportsComposition) return false
        val vib = vibrator ?: return false
        return try {
            val builder = VibrationEffect.startComposition()
            val scope = CompositionScope(builder)
            scope.block()
            // Needed because the gate covers only CLICK and TICK. For example, if THUD is
            // unsupported, heavy returns false here and falls to EFFECT_HEAVY_CLICK without
            // playing a partial composition.
            if (!vib.areAllPrimitivesSupported(*scope.ids.toIntArray())) return false
            vib.vibrate(builder.compose())
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun tryPredefined(effectId: Int): Boolean {
        // createPredefined needs Q, so older releases skip straight to the view haptic.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val vib = vibrator ?: return false
        // A device without a vibrator reports failure instead of a silent success.
        if (!vib.hasVibrator()) return false
        return try {
            vib.vibrate(VibrationEffect.createPredefined(effectId))
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun viewFallback(constant: Int) {
        // Last tier, with no result checked; FLAG_IGNORE_GLOBAL_SETTING asks the view to play even
        // when the system haptic setting is off.
        view.performHapticFeedback(
            constant,
            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
    }

    /**
     * Wraps the builder so that each primitive call both adds to the composition and records its
     * id for the support check.
     */
    private class CompositionScope(private val builder: VibrationEffect.Composition) {
        val ids = mutableListOf<Int>()

        fun primitive(id: Int, scale: Float, delayMs: Int = 0) {
            ids += id
            // Scale is clamped to 0..1, so 1.2f would play as 1.0f and -0.1f as 0f.
            builder.addPrimitive(id, scale.coerceIn(0f, 1f), delayMs)
        }
    }
}

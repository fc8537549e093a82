package com.ixranex.nothingnotes.ai

import kotlin.ranges.coerceAtLeast

/**
 * Records how long each action takes per input character, on this device, and
 * turns that into a forward-looking estimate.
 */
object AiTiming {
    private val rates = mutableMapOf<String, Double>() // ms per 1000 chars
    private const val WEIGHT = 0.4

    /**
     * Samples with zero chars or zero time are dropped, which also avoids dividing by zero.
     */
    fun record(action: String, inputChars: Int, millis: Long) {
        if (inputChars <= 0 || millis <= 0) return
        // The rate is in ms per 1000 chars: 2000 ms over 500 chars gives 4000.
        val sample = millis * 1000.0 / inputChars
        // The first sample is taken as it is. Later ones blend in at 40% and the old rate keeps
        // 60%: 4000 then 6000 gives 4800.
        rates[action] = rates[action]?.let { it * (1 - WEIGHT) + sample * WEIGHT } ?: sample
    }

    /** Estimated seconds for a run, or null before the device has any history. */
    fun estimateSeconds(action: String, inputChars: Int): Int? {
        val rate = rates[action] ?: return null
        if (inputChars <= 0) return null
        // Dividing by 1000 twice turns chars×rate into seconds. 1500 chars at 4000 gives 6 s, and
        // anything shorter is rounded up to 1.
        return (inputChars * rate / 1000.0 / 1000.0).toInt().coerceAtLeast(1)
    }
}

/*
 * Finds a glyph-light manager by reflection at runtime. connect runs the device checks and fetches
 * the manager singleton, keeping it in manager, or sets unavailable so later calls skip the
 * lookup. startThinking, flash and stop each call connect first, then call animate, toggle or
 * turnOff on the kept manager, logging failures rather than throwing.
 */
package com.ixranex.nothingnotes.util

import android.content.Context
import android.util.Log

/**
 * Drives the Nothing Phone's Glyph lights via the Ketchum SDK. All access is reflective, so this
 * file compiles and runs with no SDK present; where the SDK or a supported device is missing,
 * every call is a safe no-op.
 */
object Glyph {
    private const val TAG = "Glyph"
    private const val COMMON = "com.nothing.ketchum.Common"
    private const val MANAGER = "com.nothing.ketchum.GlyphManager"
    private const val FRAME_BUILDER = "com.nothing.ketchum.GlyphFrame\$Builder"
    private var manager: Any? = null
    private var unavailable = false

    fun isSupported(): Boolean = !unavailable

    fun connect(context: Context) {
        // A null instance from getInstance leaves both fields unset, so the next call tries again.
        if (unavailable || manager != null) return
        runCatching {
            val common = Class.forName(COMMON)
            // Any one check returning true counts as supported; null or non-Boolean results count
            // as false, and a missing method throws into onFailure.
            val supported = common.getMethod("is20111").invoke(null) as? Boolean == true ||
                common.getMethod("is22111").invoke(null) as? Boolean == true ||
                common.getMethod("is23111").invoke(null) as? Boolean == true
            // This return leaves connect directly, so nothing is logged for an unsupported device.
            if (!supported) { unavailable = true; return }
            val managerClass = Class.forName(MANAGER)
            val instance = managerClass.getMethod("getInstance", Context::class.java)
                .invoke(null, context.applicationContext)
            manager = instance
        }.onFailure {
            Log.d(TAG, "glyphs unavailable: ${it.message}")
            // After any reflection error, connect does nothing more for the rest of the process.
            unavailable = true
        }
    }

    /** Animates the channel-C frame. */
    fun startThinking(context: Context) {
        connect(context)
        manager?.let { m ->
            runCatching {
                // Leaves startThinking with no log when no frame could be built.
                val frame = buildFrame(m) ?: return
                m.javaClass.getMethod("animate", Class.forName("com.nothing.ketchum.GlyphFrame"))
                    .invoke(m, frame)
            }.onFailure { Log.d(TAG, "animate failed: ${it.message}") }
        }
    }

    /** Toggles the channel-C frame. */
    fun flash(context: Context) {
        connect(context)
        manager?.let { m ->
            runCatching {
                val frame = buildFrame(m) ?: return
                m.javaClass.getMethod("toggle", Class.forName("com.nothing.ketchum.GlyphFrame"))
                    .invoke(m, frame)
            }.onFailure { Log.d(TAG, "toggle failed: ${it.message}") }
        }
    }

    fun stop(context: Context) {
        connect(context)
        manager?.let { m ->
            runCatching { m.javaClass.getMethod("turnOff").invoke(m) }
                .onFailure { Log.d(TAG, "turnOff failed: ${it.message}") }
        }
    }

    /**
     * Yields null on any reflection failure; buildChannelC's return value is ignored and build
     * runs on the same builder.
     */
    private fun buildFrame(m: Any): Any? = runCatching {
        val builderClass = Class.forName(FRAME_BUILDER)
        val builder = builderClass.getConstructor().newInstance()
        builder.javaClass.getMethod("buildChannelC").invoke(builder)
        builder.javaClass.getMethod("build").invoke(builder)
    }.getOrNull()
}

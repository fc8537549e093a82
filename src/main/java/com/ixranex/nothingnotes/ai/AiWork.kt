package com.ixranex.nothingnotes.ai

/** Shared estimate read by the foreground service for the live progress bar. */
object AiWork {
    /**
     * Volatile, since this is written elsewhere and read from the ticker's background thread.
     */
    @Volatile var estimate: Int? = null // forward-looking seconds, null = indeterminate
}

package com.ixranex.nothingnotes.util

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Appends the stack trace of any uncaught exception to `crash.log` in the app's files dir, then
 * hands the exception on to the handler that was installed before.
 */
object CrashLog {
    private const val FILE_NAME = "crash.log"

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val file = File(app.filesDir, FILE_NAME)
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing must never stop the previous handler from running.
            runCatching {
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
                file.appendText("--- ${Date()} on ${thread.name}\n$trace\n")
            }
            previous?.uncaughtException(thread, error)
        }
    }
}

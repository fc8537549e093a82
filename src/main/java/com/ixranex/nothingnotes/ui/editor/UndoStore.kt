package com.ixranex.nothingnotes.ui.editor

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File

/**
 * Disk persistence for the editor's typing undo history, keyed by note id, under
 * `filesDir/undo/<id>.json`. On disk: [undo, redo] — two arrays of full-text steps.
 */
object UndoStore {
    private const val DIR = "undo"
    /**
     * SupervisorJob keeps one failed job from cancelling the scope and the saves after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // History older than this is treated as stale.
    private const val MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000

    fun saveAsync(context: Context, noteId: Long, undo: List<String>, redo: List<String>) {
        // Application context, so the queued job does not keep the caller's Activity alive.
        val app = context.applicationContext
        scope.launch { save(app, noteId, undo, redo) }
    }

    fun forgetAsync(context: Context, noteId: Long) {
        val app = context.applicationContext
        scope.launch { forget(app, noteId) }
    }

    /** Write one note's history; an empty history deletes the file. */
    suspend fun save(context: Context, noteId: Long, undo: List<String>, redo: List<String>): Unit =
        withContext(Dispatchers.IO) {
            val file = fileFor(context, noteId) ?: return@withContext
            // Write and delete failures are swallowed; a lost save only loses undo history.
            runCatching {
                if (undo.isEmpty() && redo.isEmpty()) {
                    file.delete()
                } else {
                    val json = JSONArray().apply {
                        put(JSONArray(undo))
                        put(JSONArray(redo))
                    }
                    file.parentFile?.mkdirs()
                    file.writeText(json.toString())
                }
            }
        }

    /** Write [history]'s undo and redo steps for one note. */
    suspend fun save(context: Context, noteId: Long, history: UndoHistory): Unit =
        history.snapshot().let { (undo, redo) -> save(context, noteId, undo, redo) }

    /** Read one note's saved [undo, redo] arrays, or null when none/corrupt/stale (>7d). */
    suspend fun load(context: Context, noteId: Long): Pair<List<String>, List<String>>? =
        withContext(Dispatchers.IO) {
            val file = fileFor(context, noteId) ?: return@withContext null
            if (!file.isFile) return@withContext null
            // Stale history is deleted, not just skipped.
            if (System.currentTimeMillis() - file.lastModified() > MAX_AGE_MILLIS) {
                file.delete()
                return@withContext null
            }
            // Malformed JSON or a missing array yields null; the bad file stays on disk until the
            // next save or forget replaces it.
            runCatching {
                val json = JSONArray(file.readText())
                val undo = json.getJSONArray(0)
                val redo = json.getJSONArray(1)
                strings(undo) to strings(redo)
            }.getOrNull()
        }

    /** Drop one note's history. */
    suspend fun forget(context: Context, noteId: Long): Unit = withContext(Dispatchers.IO) {
        runCatching { fileFor(context, noteId)?.delete() }
    }

    private fun fileFor(context: Context, noteId: Long): File? {
        // Ids <= 0 never persist history.
        if (noteId <= 0L) return null
        // The name derives only from the numeric id, giving one file per note.
        return File(File(context.filesDir, DIR), "$noteId.json")
    }

    private fun strings(array: JSONArray): List<String> =
        (0 until array.length()).map { array.getString(it) }
}

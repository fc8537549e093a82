package com.ixranex.nothingnotes.ai

import android.content.Context
import android.util.Log
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-device text LLM.
 *
 * The model is a small instruct model in the *litert-community* `.task` bundle format (the
 * format MediaPipe's `LlmInference` consumes on Android). We expose two presets — Compact and
 * Standard.
 *
 * We keep a single shared [LlmInference] engine for the process and open a fresh
 * [LlmInferenceSession] per [ask] call so requests never share each other's context.
 */
object LocalLlm {

    private const val TAG = "LocalLlm"
    private const val FILE_NAME = "text-model.task"

    /** A model the user can install. [approxMb] is the expected size, used when the server sends no length. */
    enum class Model(val label: String, val detail: String, val approxMb: Int, val url: String) {
        SMALL(
            label = "Compact",
            detail = "Quicker, uses less memory",
            approxMb = 547,
            // The host is the JVM system property nothingnotes.modelHost when set (read once, when
            // Model is first used), so runs and tests can point it at a local server.
            url = System.getProperty("nothingnotes.modelHost", "https://huggingface.co") +
                "/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/" +
                "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
        ),
        STANDARD(
            label = "Standard",
            detail = "Writes better, needs more space",
            approxMb = 1598,
            url = System.getProperty("nothingnotes.modelHost", "https://huggingface.co") +
                "/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/" +
                "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
        ),
    }

    /** Lifecycle of the on-disk model, observed by the UI. */
    sealed interface State {
        data object Absent : State
        data class Downloading(val percent: Int, val mbDone: Int, val mbTotal: Int) : State
        data object Ready : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Absent)
    val state: StateFlow<State> = _state.asStateFlow()

    /** What the engine is doing right now.
     *  Distinct from [state] (which tracks only the model download). */
    enum class Phase { IDLE, LOADING, THINKING }

    private val _phase = MutableStateFlow(Phase.IDLE)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /** Wall-clock duration of the last [ask] steps. */
    @Volatile var lastLoadMillis: Long = 0L; private set
    @Volatile var lastGenerateMillis: Long = 0L; private set

    fun modelFile(context: Context): File = File(context.filesDir, FILE_NAME)

    fun isInstalled(context: Context): Boolean {
        val f = modelFile(context)
        // A file of 50,000,000 bytes or less counts as not installed, so an empty or truncated
        // file never reports Ready.
        return f.isFile && f.length() > 50_000_000L
    }

    /** Sync the [state] with what's actually on disk. */
    fun refreshState(context: Context) {
        // Leaves in-flight download progress alone; the download itself sets the final state.
        if (_state.value is State.Downloading) return
        _state.value = if (isInstalled(context)) State.Ready else State.Absent
    }

    /**
     * Whole megabytes, rounded down: 547,900,000 bytes gives 547.
     */
    fun installedMb(context: Context): Int =
        (modelFile(context).length() / 1_000_000L).toInt()

    /**
     * Download [model] to the app's private files dir. Streams progress to [state] as it goes;
     * writes to a `.part` file and renames on success, so an aborted download never leaves a
     * half-readable model behind. No-op if a download is already in flight.
     */
    suspend fun download(context: Context, model: Model): Boolean = withContext(Dispatchers.IO) {
        if (_state.value is State.Downloading) return@withContext false
        val target = modelFile(context)
        val tmp = File(context.filesDir, "$FILE_NAME.part")
        _state.value = State.Downloading(0, 0, model.approxMb)
        try {
            // The engine is closed first so it no longer has the model open while it is replaced.
            close() // free engine memory, and release the file handle on this model
            tmp.delete()
            val conn = (URL(model.url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 30_000
                readTimeout = 30_000
            }
            conn.inputStream.use { input ->
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: model.approxMb * 1_000_000L
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Percent uses integer division and is clamped because the real byte count
                        // can pass the announced or estimated total: 273,500,000 of 547,000,000
                        // gives 50, and anything past the total stays at 100.
                        val pct = ((done * 100L) / total).toInt().coerceIn(0, 100)
                        // State is only published when the whole percent changes, so a download
                        // emits at most about 101 updates instead of one per 64 KiB chunk.
                        if (pct != lastPct) {
                            lastPct = pct
                            _state.value = State.Downloading(pct, (done / 1_000_000L).toInt(),
                                (total / 1_000_000L).toInt())
                        }
                    }
                }
            }
            // Any existing model is removed before the rename, and a failed rename is treated as a
            // failed download.
            target.delete()
            if (!tmp.renameTo(target)) throw IllegalStateException("Could not place the model file")
            _state.value = State.Ready
            true
        } catch (t: Throwable) {
            Log.w(TAG, "model download failed", t)
            tmp.delete()
            _state.value = State.Failed(t.message ?: "Download failed")
            false
        }
    }

    /** Remove the installed model and release the engine. */
    fun delete(context: Context) {
        close()
        modelFile(context).delete()
        // Also removes any partial download left behind.
        File(context.filesDir, "$FILE_NAME.part").delete()
        _state.value = State.Absent
    }

    private var engine: LlmInference? = null
    private val loadLock = Mutex()

    /**
     * The shared on-device engine, created lazily on first use, or null if no model is installed
     * or it could not be loaded. The lock lets one caller load it while the others wait for it.
     */
    private suspend fun engine(context: Context): LlmInference? = loadLock.withLock { withContext(Dispatchers.IO) {
        engine?.let { return@withContext it }
        if (!isInstalled(context)) return@withContext null
        _phase.value = Phase.LOADING
        val engine = runCatching {
            LlmInference.createFromOptions(
                context,
                LlmInference.LlmInferenceOptions.builder()
                    .setModelPath(modelFile(context).absolutePath)
                    .setMaxTokens(1280)
                    .build(),
            )
        }.onFailure { Log.w(TAG, "engine init failed", it) }.getOrNull()
        if (engine != null) engine.also { this@LocalLlm.engine = it }
        // The load is over either way; a failed one leaves the engine null, so the next call tries
        // to load again.
        _phase.value = Phase.IDLE
        engine
    } }

    /**
     * Build the engine in the background if a model is installed and it isn't loaded yet, so the
     * first user-triggered [ask] doesn't carry the load cost.
     */
    fun warmUp(context: Context, scope: CoroutineScope) {
        // Uses the application context so the launched work never holds an Activity.
        val app = context.applicationContext
        if (engine != null || !isInstalled(app)) return
        scope.launch { runCatching { engine(app) } }
    }

    /** Unload the engine. */
    fun close() {
        // A failing close still clears the reference, so a later call builds a fresh engine.
        runCatching { engine?.close() }
        engine = null
    }

    /**
     * Run a one-shot text generation. Opens a fresh session for isolation, generates, and tears it
     * down. Returns the model text with surrounding whitespace trimmed.
     */
    suspend fun ask(context: Context, prompt: String): Result<String> = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        val engine = engine(context) ?: return@withContext Result.failure(IllegalStateException("Model not installed"))
        // Near zero when the engine was already loaded; this covers only the load wait.
        lastLoadMillis = System.currentTimeMillis() - t0

        val t1 = System.currentTimeMillis()
        _phase.value = Phase.THINKING
        // Session errors become a failed Result instead of throwing, so the phase and timing below
        // are always updated.
        val out = runCatching {
            LlmInferenceSession.createFromOptions(
                engine,
                LlmInferenceSession.LlmInferenceSessionOptions.builder()
                    .setTopK(20)
                    .setTemperature(0.25f)
                    .build(),
            ).use { session ->
                session.addQueryChunk(prompt)
                session.generateResponse().trim()
            }
        }
        lastGenerateMillis = System.currentTimeMillis() - t1
        _phase.value = Phase.IDLE
        out
    }
}

package com.ixranex.nothingnotes.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceComposable
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.capture.VoiceCaptureActivity
import com.ixranex.nothingnotes.util.htmlToPlain
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/* ──────────── theme ──────────── */

val accent    = Color(0xFFE61F26)
val whiteText = Color.White
val greyText  = Color(0xFF9A9A9A)
val faintText = Color(0xFF5E5E5E)
val widgetBg  = Color.Black
val rowBg     = Color(0xFF111111)   // inset surface
val trackBg   = Color(0xFF262626)
val blackText    = Color.Black          // on white (done) boxes
val nothingWhite = Color.White
val checkColor   = Color.White          // the tick on a done dot
val orbit        = accent               // sub-labels in the big planner layout
val mutedText    = Color(0xFF7A7A7A)    // sub-labels elsewhere

/* ──────────── snapshot plumbing ─────────────────────────────────────────────
 * Glance widgets render from per-instance state. The host app pushes a JSON
 * snapshot into every widget instance; the widgets are pure renderers of it.
 */

val SNAPSHOT = stringPreferencesKey("snapshot")

/** A Glance color that's plain & theme-independent (same for day and night). */
fun cp(c: Color): ColorProvider = ColorProvider(day = c, night = c)

/** A plain tint of [c] for images. */
fun cf(c: Color): ColorFilter = ColorFilter.tint(cp(c))

/** Background drawn from a drawable resource. */
fun GlanceModifier.rippleBackground(resId: Int): GlanceModifier =
    background(ImageProvider(resId))

/** Seed a single instance's snapshot; failures are ignored. */
suspend fun seedSnapshot(context: Context, id: GlanceId, json: String) {
    // No redraw here; the caller decides when this instance updates.
    runCatching {
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, id) { prefs ->
            prefs.toMutablePreferences().apply { set(SNAPSHOT, json) }
        }
    }
}

/** Push a snapshot into every placed instance of `widget` and redraw it. */
suspend fun pushSnapshot(context: Context, widget: GlanceAppWidget, json: String) {
    // If the ids can't be read, nothing is written, but updateAll below still runs.
    val ids = runCatching {
        GlanceAppWidgetManager(context).getGlanceIds(widget.javaClass)
    }.getOrDefault(emptyList())
    ids.forEach { id ->
        runCatching {
            updateAppWidgetState(context, PreferencesGlanceStateDefinition, id) { prefs ->
                prefs.toMutablePreferences().apply { set(SNAPSHOT, json) }
            }
        }
    }
    // Redraw only after every state is written, so each instance renders the new JSON.
    runCatching { widget.updateAll(context) }
}

/**
 * The snapshot provideGlance seeded. Glance reads an instance's state as its session starts,
 * alongside provideGlance, so that read can miss the seed; until the state holds a snapshot this
 * one stands in.
 */
private val LocalSeededSnapshot = staticCompositionLocalOf { "" }

/** provideContent with [json] (just seeded into this instance's state) standing in until the state holds a snapshot. */
suspend fun GlanceAppWidget.provideSeededContent(json: String, content: @Composable () -> Unit): Nothing =
    provideContent { CompositionLocalProvider(LocalSeededSnapshot provides json, content = content) }

/** Read this instance's snapshot JSON inside a widget composition. */
@GlanceComposable
@Composable
fun rememberSnapshotJson(): String =
    currentState<Preferences>()[SNAPSHOT] ?: LocalSeededSnapshot.current

/* ──────────── notes rows ───────────────────────── */

private fun encodeNotesRows(notes: List<Note>, pinned: Boolean): List<JSONObject> =
    notes.map { n ->
        JSONObject()
            .put("id", n.id)
            .put("title", n.title.ifBlank { "Untitled" })
            .put("preview", notePreview(n.title, n.content, 90))
            .put("pinned", pinned)
    }

/** Snapshot JSON of the given notes: pinned rows first, then recent rows. */
fun encodeNotes(pinned: List<Note>, recent: List<Note>): String {
    val arr = JSONArray()
    (encodeNotesRows(pinned, true) + encodeNotesRows(recent, false)).forEach { arr.put(it) }
    // The shape is {"notes":[...]}, the key decodeNotes reads.
    return JSONObject().put("notes", arr).toString()
}

fun decodeNotes(json: String): List<NoteRowData> {
    // No snapshot yet means no rows.
    if (json.isBlank()) return emptyList()
    // Malformed JSON, or one bad element, yields an empty list rather than a partial one. Missing
    // fields read as 0, "" or false.
    return runCatching {
        val arr = JSONObject(json).optJSONArray("notes") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            NoteRowData(
                o.optLong("id"),
                o.optString("title"),
                o.optString("preview"),
                o.optBoolean("pinned"),
            )
        }
    }.getOrDefault(emptyList())
}

/** One-shot: pinned-then-recent snapshot JSON, read straight from the repository.
 *  Pinned keep pin order, recents by freshest edit; up to 8 of each. */
suspend fun noteSnapshotJson(): String {
    // Takes only the current emission; later edits need another push.
    val notes = NotesApp.get().repository.visibleNotes.first()
    val pinned = notes.filter { it.pinned }
        .sortedWith(compareBy<Note> { it.pinOrder }.thenByDescending { it.updatedAt })
        .take(8)
    // At most 8 pinned plus 8 recent, so the snapshot holds up to 16 rows.
    val recent = notes.filter { !it.pinned }.sortedByDescending { it.updatedAt }.take(8)
    return encodeNotes(pinned, recent)
}

/* ──────────── shared composables ────────────────────────────────────────── */

/** Build the deep-link intent the host handles. */
fun deepLink(context: Context, uri: String): Intent =
    Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse(uri)
        // NEW_TASK is needed to start an activity from a non-activity context such as a widget.
        // CLEAR_TOP reuses an open MainActivity and drops any activities above it.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    }

/** Single-line, clean preview of a note: HTML → text, bullet marks trimmed,
 *  blank lines and repeats of the title dropped, the rest joined with " · "
 *  and cut to `maxChars`. */
fun notePreview(title: String, content: String, maxChars: Int): String {
    val bits = htmlToPlain(content).lines()
        .map { it.trim().trim('•', '*', '-', '–', '—', '·', ' ') }
        .filter { it.isNotBlank() && !it.equals(title.trim(), ignoreCase = true) }
    // With nothing left, return an empty preview rather than a lone ellipsis.
    if (bits.isEmpty()) return ""
    val joined = StringBuilder()
    for (b in bits) {
        if (joined.isNotEmpty()) joined.append("  ·  ")
        joined.append(b)
        // Stop once the limit is reached, so later lines are never joined. The last bit appended
        // may run past maxChars.
        if (joined.length >= maxChars) break
    }
    // The loop can overshoot, so the text is cut back to maxChars, trailing spaces are dropped and
    // "…" is added. With maxChars 90 the result is at most 91 characters. Text exactly maxChars
    // long gets no ellipsis.
    return if (joined.length > maxChars) joined.substring(0, maxChars).trimEnd() + "…" else joined.toString()
}

/** An accent dot + spaced-caps header. */
@Composable
fun WidgetHeader(title: String, fontSize: TextUnit = 12.sp, dotSize: Dp = 7.dp, trailing: @Composable () -> Unit = {}) {
    Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A corner radius equal to the size makes the square a round dot.
        Box(GlanceModifier.size(dotSize).cornerRadius(dotSize).background(accent)) {}
        Spacer(GlanceModifier.width(10.dp))
        // The title takes the leftover width, which keeps trailing content at the right edge.
        Text(
            title.uppercase(), modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(color = cp(whiteText), fontSize = fontSize, fontWeight = FontWeight.Bold),
            maxLines = 1
        )
        trailing()
    }
}

/** Circular accent "new note" button → opens a blank editor via deep link. */
@Composable
fun PlusButton(context: Context, size: Dp = 28.dp) {
    PlusGlyph(size, GlanceModifier.clickable(actionStartActivity(deepLink(context, "nothingnotes://new"))))
}

/** The accent "+" disc; alone it has no action (the surface around it carries one). */
@Composable
fun PlusGlyph(sizeDp: Dp, modifier: GlanceModifier = GlanceModifier) {
    Box(
        modifier = modifier.size(sizeDp).cornerRadius(sizeDp / 2).background(accent),
        contentAlignment = Alignment.Center
    ) {
        // The glyph scales with the button: 28dp gives 16.8sp.
        Text("+", style = TextStyle(color = cp(whiteText), fontSize = (sizeDp.value * 0.6f).sp, fontWeight = FontWeight.Bold))
    }
}

/** Small inset mic button → the host's voice capture activity. */
@Composable
fun MicButton(context: Context, size: Dp = 28.dp) {
    val intent = Intent(context, VoiceCaptureActivity::class.java)
        .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK }
    Box(
        modifier = GlanceModifier.size(size).cornerRadius(size / 2)
            .background(rowBg)
            .clickable(actionStartActivity(intent)),
        contentAlignment = Alignment.Center
    ) {
        // The glyph scales with the button: 28dp gives 12.6sp.
        Text("◉", style = TextStyle(color = cp(whiteText), fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Bold))
    }
}

/** A faint, spaced section label (e.g. "ITEMS"). */
@Composable
fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = TextStyle(color = cp(faintText), fontSize = 9.sp, fontWeight = FontWeight.Bold),
        maxLines = 1
    )
}

/** Segmented accent progress line: `fraction` ∈ 0..1. */
@Composable
fun ProgressLine(fraction: Float, segments: Int = 0, height: Dp = 4.dp) {
    // auto segments track the widget's width so the line fills it evenly. A Glance Row holds at
    // most 10 children, so there are at most 10 segments and the gaps are padding, not spacers.
    val n = if (segments > 0) segments.coerceAtMost(10)
            else (LocalSize.current.width.value / 32f).toInt().coerceIn(5, 10)
    // Fraction is clamped first, then rounded half to even: 0.5 of 5 segments fills 2, and 0.7 of
    // 5 fills 4.
    val filled = kotlin.math.round((fraction.coerceIn(0f, 1f) * n)).toInt()
    Row(GlanceModifier.fillMaxWidth()) {
        repeat(n) { i ->
            // Gaps go only between segments: every segment but the last has 2dp of end padding.
            Box(GlanceModifier.defaultWeight().padding(end = if (i < n - 1) 2.dp else 0.dp)) {
                Box(
                    GlanceModifier.fillMaxWidth().height(height).cornerRadius(height)
                        .background(if (i < filled) accent else trackBg)
                ) {}
            }
        }
    }
}

/** Empty-state block. */
@Composable
fun EmptyHint(label: String, sub: String = "") {
    Box(GlanceModifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                label.uppercase(),
                style = TextStyle(color = cp(greyText), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            )
            if (sub.isNotBlank()) {
                Spacer(GlanceModifier.height(4.dp))
                Text(
                    sub,
                    style = TextStyle(color = cp(faintText), fontSize = 10.sp),
                    maxLines = 2
                )
            }
        }
    }
}

/** White 3x3 rounded-square dot pattern with the centre tile accent. */
@Composable
fun DotGrid(dot: Dp, gap: Dp) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        repeat(3) { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                repeat(3) { c ->
                    Box(
                        GlanceModifier.size(dot).cornerRadius(dot)
                            .background(if (r == 1 && c == 1) accent else whiteText)
                    ) {}
                    // Gaps go only between columns, so the grid is 3 dots plus 2 gaps wide.
                    if (c < 2) Spacer(GlanceModifier.width(gap))
                }
            }
            // Gaps go only between rows.
            if (r < 2) Spacer(GlanceModifier.height(gap))
        }
    }
}

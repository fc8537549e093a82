/*
 * Helpers for the note editor screen. They merge picked tags into the comma-separated tag string,
 * turn picked dates into reminders, format reminder times, splice `[[title]]` links and AI output
 * into the rich text, and preview inline images. Every text edit follows one path: read plain text
 * from RichTextState, splice it by character offsets, rebuild it through textToHtml and setHtml,
 * then move the caret to a position clamped to the new length. The pick handlers set their picker
 * state back to null once applied. AI output is first held as a PendingResult and only reaches the
 * note in commitResult.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ai.LocalLlm
import com.ixranex.nothingnotes.util.DateFinder
import com.ixranex.nothingnotes.util.NoteReminders
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private fun tagPicksConfirmed(
    vm: EditorViewModel,
    state: androidx.compose.runtime.State<EditorUiState>,
    tags: List<String>,
    tagPicks: androidx.compose.runtime.MutableState<List<String>?>,
    picked: List<Int>,
) {
    // Blank entries are dropped, so a tag string of "work, , home" parses to [work, home].
    val existing = state.value.tags.split(",").map { tag -> tag.trim() }.filter { tag -> tag.isNotBlank() }
    // Only picks not already present are appended, so existing "work, home" plus picks home and
    // idea becomes "work, home, idea".
    val added = picked.map { index -> tags[index] }.filter { tag -> tag !in existing }
    vm.onTags((existing + added).joinToString(", "))
    tagPicks.value = null
}

@Suppress("MissingPermission")
private fun datePicksConfirmed(
    vm: EditorViewModel,
    context: android.content.Context,
    found: List<DateFinder.Found>,
    datePicks: androidx.compose.runtime.MutableState<List<DateFinder.Found>?>,
    picked: List<Int>,
) {
    // The id is read before any reminder is added, and a zero id skips scheduling entirely.
    val noteId = vm.state.value.noteId
    var title = ""
    var alarmAt = ""
    picked.forEach { index ->
        val (newTitle, newAlarm) = vm.addReminder(found[index].millis)
        // The title comes from the first picked date and the alarm from the last, so one
        // scheduleAll call covers the whole batch.
        if (title.isEmpty()) title = newTitle
        alarmAt = newAlarm
    }
    if (noteId != 0L && alarmAt.isNotEmpty()) NoteReminders.scheduleAll(context, noteId, alarmAt, title)
    datePicks.value = null
}

private fun describeWhen(at: LocalDateTime): String {
    val today = LocalDate.now()
    // Dates other than today or tomorrow fall back to abbreviated weekday, day and month, while
    // the time always uses a 12-hour clock.
    val day = when (at.toLocalDate()) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> at.format(DateTimeFormatter.ofPattern("EEE d MMM"))
    }
    return "$day, ${at.format(DateTimeFormatter.ofPattern("h:mm a"))}"
}

/** Replace the in-progress `[[query` the caret sits in with the chosen `[[title]]`. */
private fun completeLink(state: com.mohamedrejeb.richeditor.model.RichTextState, draft: LinkDraft, title: String) {
    val text = state.toText()
    // The caret is the end of the typed `[[query`; the token spans from `[[` to there.
    val end = (draft.start + 2 + draft.query.length).coerceAtMost(text.length)
    val inserted = "[[$title]] "
    val newText = text.substring(0, draft.start) + inserted + text.substring(end)
    state.setHtml(textToHtml(newText))
    // Setting the selection can fail after the text is rebuilt, so failures are ignored and the
    // caret stays wherever setHtml put it.
    runCatching {
        state.selection = TextRange((draft.start + inserted.length).coerceIn(0, state.toText().length))
    }
}

/** Insert a `[[title]]` link at the start of the current selection. */
private fun insertLink(state: com.mohamedrejeb.richeditor.model.RichTextState, title: String) {
    val text = state.toText()
    // Using the selection's lower end inserts the link before any selected text and keeps that
    // text.
    val at = state.selection.min.coerceIn(0, text.length)
    val inserted = "[[${title.trim()}]] "
    state.setHtml(textToHtml(text.substring(0, at) + inserted + text.substring(at)))
    runCatching {
        state.selection = TextRange((at + inserted.length).coerceIn(0, state.toText().length))
    }
}

/**
 * One-line timing and size label, e.g.
 * "Polish note · 2+4s · 1234c".
 */
private fun diagnosticLabel(label: String, output: String): String {
    val loadSeconds = LocalLlm.lastLoadMillis / 1000
    val genSeconds = LocalLlm.lastGenerateMillis / 1000
    // Whole seconds by integer division: a load of 2500 ms and a generation of 4200 ms give
    // "2+4s", while a 800 ms load shows only "4s".
    val timing = if (loadSeconds > 1) "${loadSeconds}+${genSeconds}s" else "${genSeconds}s"
    return "$label · $timing · ${output.length}c"
}

/**
 * Stage an AI result for review: store the plain text at staging time and the output that
 * will replace the range. Nothing touches the note until the result is committed.
 */
private fun stageResult(
    state: com.mohamedrejeb.richeditor.model.RichTextState,
    action: com.ixranex.nothingnotes.ai.SmartAction,
    label: String,
    output: String,
    range: IntRange,
    onPending: (PendingResult) -> Unit,
) {
    // The text snapshot is taken now, so the staged range refers to the text as it was at staging
    // time.
    onPending(PendingResult(action, label, state.toText(), output = output, range = range))
}

/**
 * Commit an accepted result: splice the new text into the range, pass the new HTML to
 * [onContent], then hand the before and after text to [onReveal].
 */
private fun commitResult(
    state: com.mohamedrejeb.richeditor.model.RichTextState,
    result: PendingResult,
    onContent: (String) -> Unit,
    onReveal: (String, String) -> Unit,
) {
    // A result without output or range commits nothing.
    val output = result.output ?: return
    val range = result.range ?: return
    val text = state.toText()
    val start = range.first.coerceIn(0, text.length)
    // The range is inclusive, so 5..9 replaces the five characters from 5 to 9, and the end is
    // never below start.
    val end = (range.last + 1).coerceIn(start, text.length)
    val newText = text.substring(0, start) + output + text.substring(end)
    state.setHtml(textToHtml(newText))
    // onContent receives the rebuilt HTML, while onReveal receives the plain text before and after
    // the splice.
    onContent(state.toHtml())
    onReveal(text, newText)
}

/** Pull the src of every inline `<img src="...">` tag out of the HTML as a Uri. */
private fun extractImageUris(html: String): List<android.net.Uri> =
    Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        .findAll(html)
        .mapNotNull { runCatching { android.net.Uri.parse(it.groupValues[1]) }.getOrNull() }
        .toList()

/**
 * Renders one inline image attachment, decoded from its content Uri. Anything unreadable
 * renders as nothing instead of crashing the screen.
 */
@Composable
private fun InlineImagePreview(uri: android.net.Uri) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keying on uri resets the bitmap to null when the uri changes, so a stale image is never
    // shown.
    val bitmap = androidx.compose.runtime.remember(uri) {
        androidx.compose.runtime.mutableStateOf<android.graphics.Bitmap?>(null)
    }
    androidx.compose.runtime.LaunchedEffect(uri) {
        bitmap.value = runCatching {
            context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    // Nothing is drawn while decoding is pending, or if the stream is missing or fails to decode.
    val loaded = bitmap.value ?: return
    androidx.compose.foundation.Image(
        bitmap = loaded.asImageBitmap(),
        contentDescription = "Attached image",
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(18.dp)),
    )
}

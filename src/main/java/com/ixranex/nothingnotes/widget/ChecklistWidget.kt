/*
 * Shows one checklist page at a time in a home-screen widget and lets the user page through pages
 * and tick items. Pages come from the notes repository, are serialised to JSON by
 * buildChecklistJson and parseChecklists, and that JSON is handed to the widget through
 * seedSnapshot, pushSnapshot and provideSeededContent. ChecklistWidgetContent picks the page from
 * per-instance Glance state (a page key, then a note id, then the most recently updated page),
 * which CycleChecklistAction writes. Body then chooses a layout from the widget's measured size.
 * Tapping a row opens the note, and tapping a box runs ToggleCheckItemAction with the item's
 * original index.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.Preferences
import androidx.glance.currentState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.background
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
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.R
import com.ixranex.nothingnotes.util.Checklist
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class ChecklistWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the widget's real size, which Body uses for its compact
     * and large thresholds.
     */
    override val sizeMode = SizeMode.Exact

    /**
     * The JSON is built once and the same string is passed both to seedSnapshot and to the
     * content, so both work from identical data.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val json = buildChecklistJson()
        seedSnapshot(context, id, json)
        provideSeededContent(json) { ChecklistWidgetContent() }
    }

    companion object {
        /** Pushes the current checklists to the widget. */
        suspend fun push(context: Context) {
            // Builds fresh JSON from the repository on each call, so pushed pages match the notes
            // as they are at that moment.
            pushSnapshot(context, ChecklistWidget(), buildChecklistJson())
        }
    }
}

/* Glance state keys for the shown checklist. */
internal val CHECKLIST_NOTE_ID = longPreferencesKey("checklist_note_id")
/**
 * Holds a ChecklistSnapshot.key such as "5:0", which is more exact than the note id because one
 * note can have several pages.
 */
internal val CHECKLIST_PAGE_KEY = stringPreferencesKey("checklist_page_key")

/** Serialises every checklist page: checklist notes (newest first, at most 12), then sub-lists of visible notes. */
internal suspend fun buildChecklistJson(): String {
    val repo = NotesApp.get().repository
    // first() takes only the current value of the flow, so this is a one-off read and not a
    // subscription.
    val visible = repo.visibleNotes.first()
    val notes = visible
        .filter { it.content.contains('[') && Checklist.hasBoxes(it.content) }
        .sortedByDescending { it.createdAt }
        .take(12)
    val arr = JSONArray()
    // A listId of 0 marks the note's own checklist, so note 5 gives page key "5:0".
    for (n in notes) appendPage(arr, n.id, 0L, n.title.ifBlank { "Checklist" }, n.updatedAt, n.content)
    val noteById = visible.associateBy { it.id }
    // The 12-note cap does not apply to sub-lists, and a sub-list whose note is not visible is
    // skipped. Each sub-list page takes its note's updatedAt.
    for (sub in repo.allSubLists.first()) {
        val note = noteById[sub.noteId] ?: continue
        val title = note.title.ifBlank { "Checklist" } + " · " + sub.label
        appendPage(arr, note.id, sub.id, title, note.updatedAt, sub.items)
    }
    // Produces {"lists":[{noteId, listId, title, updatedAt, items:[{i,t,d}]}]}, which is the shape
    // parseChecklists reads.
    return JSONObject().put("lists", arr).toString()
}

private fun appendPage(
    arr: JSONArray, noteId: Long, listId: Long, title: String, updatedAt: Long, items: String,
) {
    val rows = JSONArray()
    for (ci in Checklist.items(items)) {
        rows.put(JSONObject().put("i", ci.index).put("t", ci.text).put("d", ci.done))
    }
    // A block with no parsed items adds no page, so every stored page has at least one row.
    if (rows.length() == 0) return
    arr.put(
        JSONObject()
            .put("noteId", noteId).put("listId", listId).put("title", title)
            .put("updatedAt", updatedAt).put("items", rows)
    )
}

internal fun parseChecklists(json: String): List<ChecklistSnapshot> {
    // Any malformed JSON makes the whole result empty, not just the bad entry. Missing fields fall
    // back to the opt* defaults, such as 0, "" and false.
    if (json.isBlank()) return emptyList()
    return runCatching {
        val arr = JSONObject(json).optJSONArray("lists") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val rows = o.optJSONArray("items") ?: JSONArray()
            val items = (0 until rows.length()).map { j ->
                val row = rows.getJSONObject(j)
                CheckItem(row.optInt("i"), row.optString("t"), row.optBoolean("d"))
            }
            ChecklistSnapshot(
                o.optLong("noteId"), o.optLong("listId"), o.optString("title"),
                o.optLong("updatedAt"), items
            )
        }
    }.getOrElse { emptyList() }
}

/**
 * Decodes this instance's pushed checklists and picks the page: the stored page key, then the
 * stored note id, then the newest list (the same order CycleChecklistAction steps from).
 */
@Composable
fun ChecklistWidgetContent() {
    val lists = parseChecklists(rememberSnapshotJson())
    val prefs = currentState<Preferences>()
    // Unset preferences are null and match no page. For example, if the stored key "7:3" no longer
    // exists but note 7 still has pages, note 7's first page is chosen. With no pages, the index
    // ends up as 0.
    val index = lists.indexOfFirst { it.key == prefs[CHECKLIST_PAGE_KEY] }.takeIf { it >= 0 }
        ?: lists.indexOfFirst { it.noteId == prefs[CHECKLIST_NOTE_ID] }.takeIf { it >= 0 }
        ?: lists.indices.maxByOrNull { lists[it].updatedAt } ?: 0
    Body(lists, index)
}

@Composable
internal fun Body(lists: List<ChecklistSnapshot>, index: Int) {
    // An out-of-range index falls back to an empty default snapshot, whose noteId is 0.
    val cur = lists.getOrNull(index) ?: ChecklistSnapshot()
    val context = LocalContext.current
    val size = LocalSize.current
    // Compact and large cannot both be true. A 200×180 dp widget is neither and gets the medium
    // layout.
    val compact = size.width < 150.dp || size.height < 130.dp
    val large = size.width >= 260.dp && size.height >= 220.dp

    // A noteId of 0 only comes from the default snapshot, so in that case a tap opens a new note
    // instead.
    val openNote = if (cur.noteId != 0L) {
        actionStartActivity(deepLink(context, "nothingnotes://note/${cur.noteId}"))
    } else {
        actionStartActivity(deepLink(context, "nothingnotes://new"))
    }
    val surface = GlanceModifier
        .fillMaxSize()
        .rippleBackground(R.drawable.wr_card)
        .clickable(openNote)

    // Draws an empty card that is still clickable, so with no pages a tap starts a new note.
    if (lists.isEmpty() || cur.items.isEmpty()) {
        Box(modifier = surface.padding(14.dp), contentAlignment = Alignment.Center) {}
        return
    }

    val undone = cur.items.size - cur.doneCount

    if (compact) {
        Box(modifier = surface.padding(12.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                compactContent(undone, lists, index, cur)
            }
        }
        return
    }

    // Undone items first, done ones after. sortedBy is stable, so each group keeps its original relative order.
    val sorted = cur.items.sortedBy { it.done }
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(widgetBg)
            .cornerRadius(22.dp)
            .padding(if (large) 16.dp else 12.dp),
    ) {
        WidgetHeader(
            cur.title,
            (if (large) 13 else 11).sp,
            if (large) 8.dp else 6.dp,
        ) { headerActions(lists, index, cur) }
        Spacer(GlanceModifier.height(9.dp))
        // cur.items is non-empty here because of the early return above. For example, 3 of 4 done
        // gives 0.75.
        ProgressLine(cur.doneCount.toFloat() / cur.items.size)
        Spacer(GlanceModifier.height(9.dp))

        LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
            // Rows appear in sorted order, but each CheckItem keeps its original index, which the
            // toggle action relies on.
            items(sorted) { item ->
                ItemRow(cur.noteId, cur.listId, item, openNote, large)
            }
        }
    }
}

/** Compact card: how many items are left, the list's title and, with several lists, the page. */
@Composable
private fun compactContent(undone: Int, lists: List<ChecklistSnapshot>, index: Int, cur: ChecklistSnapshot) {
    // When nothing is left, the count is replaced by a check mark drawn in the accent colour.
    Text(
        if (undone == 0) "✓" else "$undone",
        style = TextStyle(color = cp(if (undone == 0) accent else whiteText), fontSize = 22.sp, fontWeight = FontWeight.Bold),
    )
    Text(
        if (undone == 0) "ALL DONE" else "LEFT",
        style = TextStyle(color = cp(faintText), fontSize = 8.sp, fontWeight = FontWeight.Bold),
    )
    Spacer(GlanceModifier.height(4.dp))
    Text(cur.title, style = TextStyle(color = cp(greyText), fontSize = 10.sp), maxLines = 1)
    if (lists.size > 1) {
        // The index is shown 1-based, so the first of three pages reads "1 / 3".
        Text("${index + 1} / ${lists.size}", style = TextStyle(color = cp(faintText), fontSize = 9.sp))
    }
}

/** Header trailing: done count, and with several lists the page arrows around the page number. */
@Composable
private fun headerActions(lists: List<ChecklistSnapshot>, index: Int, cur: ChecklistSnapshot) {
    Text(
        "${cur.doneCount}/${cur.items.size}",
        style = TextStyle(color = cp(greyText), fontSize = 10.sp, fontWeight = FontWeight.Bold),
        maxLines = 1,
    )
    if (lists.size > 1) {
        Spacer(GlanceModifier.width(8.dp))
        // The deltas -1 and 1 become CycleChecklistAction's step, and that action wraps past
        // either end.
        PagerArrow("‹", -1)
        Text(
            "${index + 1}/${lists.size}",
            modifier = GlanceModifier.padding(horizontal = 4.dp),
            style = TextStyle(color = cp(faintText), fontSize = 9.sp),
        )
        PagerArrow("›", 1)
    }
}

@Composable
internal fun ItemRow(noteId: Long, listId: Long, item: CheckItem, open: Action, big: Boolean) {
    // Tapping anywhere on the row opens the note. Only the inner box toggles the item.
    val rowSurface = GlanceModifier.fillMaxWidth().rippleBackground(R.drawable.wr_row).clickable(open)
    Row(
        modifier = rowSurface.padding(horizontal = 11.dp, vertical = if (big) 9.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // item.index is the item's position in the source list and not its position in the sorted
        // rows, so toggling targets the right entry.
        Box(
            modifier = GlanceModifier
                .size(18.dp)
                .rippleBackground(if (item.done) R.drawable.wr_box_done else R.drawable.wr_box_todo)
                .clickable(
                    actionRunCallback<ToggleCheckItemAction>(
                        actionParametersOf(
                            ToggleCheckItemAction.noteId to noteId,
                            ToggleCheckItemAction.listId to listId,
                            ToggleCheckItemAction.itemIndex to item.index,
                        )
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (item.done) Text("✓", style = TextStyle(color = cp(blackText), fontSize = 12.sp, fontWeight = FontWeight.Bold))
        }
        Spacer(GlanceModifier.width(10.dp))
        Text(
            item.text,
            modifier = GlanceModifier.defaultWeight(),
            maxLines = 1,
            style = TextStyle(
                color = cp(if (item.done) faintText else whiteText),
                fontSize = (if (big) 13 else 12).sp,
                textDecoration = if (item.done) TextDecoration.LineThrough else TextDecoration.None,
            ),
        )
    }
}

@Composable
internal fun PagerArrow(glyph: String, delta: Int) {
    // The 34 dp box gives a larger tap target than the glyph alone.
    Box(
        modifier = GlanceModifier
            .size(34.dp)
            .rippleBackground(R.drawable.wr_pill)
            .clickable(
                actionRunCallback<CycleChecklistAction>(
                    actionParametersOf(CycleChecklistAction.delta to delta)
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            glyph,
            style = TextStyle(color = cp(whiteText), fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
    }
}

/*
 * Draws the quick-note home-screen widget. provideGlance takes noteSnapshotJson, seeds it for this
 * widget id and hands it to provideSeededContent. QuickNoteContent then decodes the note rows
 * through rememberSnapshotJson and drops pinned ones. Body picks one of three layouts from the
 * exact size: a compact tile that only starts a new note, a medium card with the first unpinned
 * note, or a wide card listing as many as fit. Each note row opens that note's own deep link.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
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
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ixranex.nothingnotes.MainActivity
import com.ixranex.nothingnotes.R

class QuickNoteWidget : GlanceAppWidget() {

    /**
     * Exact mode gives LocalSize the real size that the compact and wide thresholds test.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snap = noteSnapshotJson()
        seedSnapshot(context, id, snap)
        // The content reads the seeded snapshot rather than capturing it.
        provideSeededContent(snap) {
            QuickNoteContent()
        }
    }

    companion object {
        /** Re-render the live instance after the note changes. */
        suspend fun push(context: Context) {
            // A fresh noteSnapshotJson is taken on every call, so the pushed content reflects the
            // notes at the moment of the push.
            pushSnapshot(context, QuickNoteWidget(), noteSnapshotJson())
        }
    }
}

/** Decodes this instance's pushed notes snapshot; the recent (unpinned) rows are listed. */
@Composable
fun QuickNoteContent() {
    // filter keeps the decoded order, so "first" in the medium layout means the first unpinned
    // row. With no unpinned rows, the medium and wide layouts show their empty hint.
    Body(decodeNotes(rememberSnapshotJson()).filter { !it.pinned })
}

// ── Layout ────────────────────────────────────────────────────────────
// Picks one of three variants from the widget's current size.
@Composable
internal fun Body(recent: List<NoteRowData>) {
    val ctx   = LocalContext.current
    val size  = LocalSize.current
    val newIntent = Intent(ctx, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = android.net.Uri.parse("nothingnotes://new")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // compact is checked first, so a 140×300dp widget is still compact. 200×150dp is neither
    // compact nor wide and falls to the medium layout. 260×200dp is wide.
    val compact = size.width < 150.dp || size.height < 130.dp
    val wide    = size.width >= 250.dp && size.height >= 180.dp

    // The medium layout receives at most one note, because take(1) trims the list before it is
    // passed on.
    when {
        compact -> CompactBody(newIntent)
        wide    -> WideBody(ctx, newIntent, recent)
        else    -> MediumBody(ctx, newIntent, recent.take(1))
    }
}

// ── Compact (single "QUICK" tile) ─────────────────────────────────────
@Composable
private fun CompactBody(newIntent: Intent) {
    // The whole tile starts newIntent. The note list is not used at this size.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .rippleBackground(R.drawable.wr_card)
            .clickable(actionStartActivity(newIntent))
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PlusGlyph(sizeDp = 28.dp)
            Spacer(GlanceModifier.height(8.dp))
            Text(
                "QUICK NOTE",
                style = TextStyle(
                    color = cp(whiteText), fontSize = 9.sp, fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
    }
}

// ── Medium — header + newest note preview ─────────────────────────────
@Composable
private fun MediumBody(ctx: Context, newIntent: Intent, recent: List<NoteRowData>) {
    // Shows the header and then either the empty hint or the single trimmed note row.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(widgetBg)
            .cornerRadius(20.dp)
            .padding(12.dp),
    ) {
        HeaderRow(ctx, "QUICK NOTE")
        Spacer(GlanceModifier.height(8.dp))
        if (recent.isEmpty()) {
            EmptyHint("Nothing yet", "Tap + to write something")
        } else {
            recent.forEach { NoteRow(ctx, it, big = false) }
        }
    }
}

// ── Wide — as many rows as fit the height, 1 to 8 ─────────────────────
@Composable
private fun WideBody(ctx: Context, newIntent: Intent, recent: List<NoteRowData>) {
    val size = LocalSize.current
    // Each note is given a 56dp slot, and 60dp of height is reserved for the header and padding.
    // At 300dp high this leaves 240dp, and 240/56 ≈ 4.3 truncates to 4 rows. At 180dp high it
    // gives 2 rows. At 700dp high the 11 that would fit are capped at 8.
    val rowSlot = 56.dp
    val avail = size.height - 60.dp
    val maxRows = (avail / rowSlot).toInt().coerceIn(1, 8)
    val visible = recent.take(maxRows)

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(widgetBg)
            .cornerRadius(20.dp)
            .padding(14.dp),
    ) {
        HeaderRow(ctx, "QUICK NOTE")
        Spacer(GlanceModifier.height(10.dp))
        if (visible.isEmpty()) {
            EmptyHint("Nothing yet", "Tap + to start writing")
        } else {
            visible.forEachIndexed { i, n ->
                NoteRow(ctx, n, big = true)
                // The spacer goes only between rows, so the last row has no gap after it.
                if (i < visible.lastIndex) Spacer(GlanceModifier.height(6.dp))
            }
        }
    }
}

// ── Building blocks ───────────────────────────────────────────────────
@Composable
private fun HeaderRow(ctx: Context, title: String) {
    // The title takes the free width, which pushes the mic and plus buttons to the right edge.
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DotGrid(dot = 3.dp, gap = 2.dp)
        Spacer(GlanceModifier.width(10.dp))
        Text(
            title,
            style = TextStyle(
                color = cp(whiteText), fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
            modifier = GlanceModifier.defaultWeight(),
        )
        MicButton(ctx, size = 26.dp)
        Spacer(GlanceModifier.width(8.dp))
        PlusButton(ctx, size = 26.dp)
    }
}

@Composable
private fun NoteRow(ctx: Context, note: NoteRowData, big: Boolean) {
    val intent = deepLink(ctx, "nothingnotes://note/${note.id}")
    // Previews are cut to 72 characters in the wide layout and 52 in the medium one. Shorter text
    // passes through whole.
    val preview = note.preview.take(if (big) 72 else 52)
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .rippleBackground(R.drawable.wr_row)
            .clickable(actionStartActivity(intent))
            .padding(horizontal = 10.dp, vertical = if (big) 10.dp else 8.dp),
    ) {
        Text(
            note.title.uppercase(),
            style = TextStyle(
                color = cp(whiteText),
                fontSize = if (big) 12.sp else 11.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        // An empty preview drops both the spacer and the second line, so the row shows only the
        // uppercased title.
        if (preview.isNotEmpty()) {
            Spacer(GlanceModifier.height(2.dp))
            Text(
                preview,
                style = TextStyle(
                    color = cp(greyText),
                    fontSize = if (big) 11.sp else 10.sp,
                ),
                maxLines = 1,
            )
        }
    }
}

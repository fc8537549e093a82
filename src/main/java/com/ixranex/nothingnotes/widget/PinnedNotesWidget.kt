/*
 * Renders a home-screen widget that lists pinned notes from a JSON snapshot of notes.
 * provideGlance fetches the JSON once, seeds it for this widget instance and composes
 * NotesWidgetContent. NotesWidgetContent reads the snapshot back, keeps the pinned rows and makes
 * each row tappable. The companion push sends a fresh snapshot without needing a GlanceId.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ixranex.nothingnotes.R

class PinnedNotesWidget : GlanceAppWidget() {

    /**
     * Exact mode composes the layout for each reported size of the widget.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // One string feeds both calls below, so seeding and the first composition use the same
        // read.
        val json = noteSnapshotJson()
        seedSnapshot(context, id, json)
        provideSeededContent(json) { NotesWidgetContent() }
    }

    companion object {
        suspend fun push(context: Context) {
            pushSnapshot(context, PinnedNotesWidget(), noteSnapshotJson())
        }
    }
}

/** The pinned rows of this instance's pushed snapshot, each opening its note. */
@Composable
fun NotesWidgetContent() {
    val context = LocalContext.current
    // Unpinned notes are dropped here, so a snapshot with notes but none pinned still shows the
    // empty hint.
    val pinned = decodeNotes(rememberSnapshotJson()).filter { it.pinned }
    Column(GlanceModifier.fillMaxSize().background(widgetBg).cornerRadius(20.dp).padding(12.dp)) {
        WidgetHeader("Pinned") { PlusButton(context, size = 24.dp) }
        Spacer(GlanceModifier.height(8.dp))
        if (pinned.isEmpty()) {
            EmptyHint("No pinned notes", "Pin a note to keep it here")
        } else {
            pinned.forEach { note ->
                Column(
                    GlanceModifier.fillMaxWidth().rippleBackground(R.drawable.wr_row)
                        .clickable(actionStartActivity(deepLink(context, "nothingnotes://note/${note.id}")))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                ) {
                    Text(
                        note.title,
                        style = TextStyle(color = cp(whiteText), fontSize = 12.sp, fontWeight = FontWeight.Bold),
                        maxLines = 1,
                    )
                    // An empty preview skips the second line, leaving a title-only row.
                    if (note.preview.isNotEmpty()) {
                        Text(note.preview, style = TextStyle(color = cp(greyText), fontSize = 10.sp), maxLines = 1)
                    }
                }
                Spacer(GlanceModifier.height(4.dp))
            }
        }
    }
}

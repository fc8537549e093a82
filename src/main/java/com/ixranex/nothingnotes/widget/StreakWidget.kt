/*
 * Draws the streak widget. provideGlance builds and encodes the planner data, seeds it for this
 * widget id, and provides content that decodes it back through rememberSnapshotJson. Body then
 * lays data.history out in rows of COLUMNS dots. The dot size is derived from the exact widget
 * size, the whole card opens the planner, and a footer counts fully done days.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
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
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ixranex.nothingnotes.R

/**
 * Streak widget. Renders from the same buildPlannerData() snapshot the
 * planner widget uses.
 *
 * Habit streak — the last 30 days as a dot grid. Accent = every goal that
 * day done, grey = partial, faint = none done, track = nothing planned.
 */
class StreakWidget : GlanceAppWidget() {
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snap = buildPlannerData().encode()
        seedSnapshot(context, id, snap)
        // The content reads the seeded snapshot rather than capturing it.
        provideSeededContent(snap) {
            StreakContent()
        }
    }
}

/**
 * Ten columns by three rows gives 30 cells, matching the 30-day grid. history is chunked by
 * COLUMNS to form the rows.
 */
private const val COLUMNS = 10
private const val ROWS = 3

/** Decodes this instance's pushed planner snapshot and draws it. */
@Composable
fun StreakContent() {
    Body(decodePlannerData(rememberSnapshotJson()))
}

@Composable
private fun Body(data: PlannerData) {
    val context = LocalContext.current
    val size = LocalSize.current
    val wide = size.width >= 240.dp
    val pad = if (wide) 16.dp else 12.dp
    // These values feed the dot size. At 300×200dp (wide), the width allows (300−32−45)/10 ≈
    // 22.3dp and the height allows (200−32−62−15)/3 ≈ 30.3dp, so the dot is 22.3dp. At 180×110dp
    // (narrow), the height limit (110−24−54−12)/3 ≈ 6.7dp wins. The result is always clamped to
    // 5–26dp.
    val gap = if (wide) 5.dp else 4.dp
    // Largest dot that fits both the width of a row and the height left under the header.
    val dot = minOf(
        (size.width - pad * 2 - gap * (COLUMNS - 1)) / COLUMNS,
        (size.height - pad * 2 - (if (wide) 62.dp else 54.dp) - gap * ROWS) / ROWS,
    ).coerceIn(5.dp..26.dp)

    Column(
        GlanceModifier
            .fillMaxSize()
            .rippleBackground(R.drawable.wr_card)
            .clickable(actionStartActivity(deepLink(context, "nothingnotes://planner")))
            .padding(pad),
    ) {
        // A positive streak shows as "N DAYS" in white. Zero shows a grey dash.
        WidgetHeader("Streak", (if (wide) 12 else 11).sp) {
            Text(
                if (data.streak > 0) "${data.streak} DAYS" else "—",
                style = TextStyle(color = cp(if (data.streak > 0) whiteText else greyText),
                    fontSize = (if (wide) 13 else 11).sp, fontWeight = FontWeight.Bold),
                maxLines = 1,
            )
        }
        Spacer(GlanceModifier.height(if (wide) 12.dp else 9.dp))
        // With no history the card shows only the hint. return@Column skips both the grid and the
        // footer.
        if (data.history.isEmpty()) {
            EmptyHint("No plan yet", "Note → menu → Make a plan")
            return@Column
        }
        // The last dot of the third row is marked as today.
        Column(GlanceModifier.defaultWeight().fillMaxWidth()) {
            // Each chunk of ten days becomes one weighted row, so the rows share the remaining
            // height equally and each cell gets an equal width.
            data.history.chunked(COLUMNS).forEachIndexed { r, week ->
                Row(
                    GlanceModifier.fillMaxWidth().defaultWeight(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the last entry of the third chunk is enlarged. With exactly 30 history
                    // entries that is the final day. With fewer than 21 entries no cell is marked.
                    week.forEachIndexed { c, day ->
                        val today = r == 2 && c == week.lastIndex
                        // Days with nothing planned take trackBg before any done check runs. For
                        // example, done 3 of total 3 is accent, 2 of 3 is grey, and 0 of 3 is
                        // faint.
                        val colour = when {
                            day.total == 0 -> trackBg
                            day.done >= day.total -> accent
                            day.done > 0 -> greyText
                            else -> faintText
                        }
                        Box(
                            GlanceModifier.defaultWeight(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The today marker is drawn 2dp larger. The corner radius equals the
                            // base dot size, which is at least half of either side, so every cell
                            // draws as a circle.
                            val d = if (today) dot + 2.dp else dot
                            Box(
                                GlanceModifier.size(d).cornerRadius(dot).background(colour),
                                content = {},
                            )
                        }
                    }
                }
            }
        }
        Spacer(GlanceModifier.height(4.dp))
        // This uses the same rule as the accent colour, so the count matches the number of accent
        // dots.
        val full = data.history.count { it.total > 0 && it.done >= it.total }
        SectionLabel("30 days · $full full")
    }
}

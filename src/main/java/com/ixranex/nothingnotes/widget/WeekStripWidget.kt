/*
 * Renders a home-screen widget showing how many topics are planned for each of the next seven days
 * as vertical bars. provideGlance builds the planner data, encodes it, seeds the encoded snapshot
 * into this widget instance's state and passes the same snapshot to provideSeededContent. Inside
 * that content, WeekStripContent decodes the remembered snapshot JSON and hands it to Body. Body
 * scales each bar against the busiest day and the host's exact height.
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
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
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
import com.ixranex.nothingnotes.R

/**
 * Week strip widget. Before rendering, the current planner data is encoded
 * and seeded as a snapshot into this widget instance's state.
 */
class WeekStripWidget : GlanceAppWidget() {

    /**
     * Exact sizing lets WeekStripContent read the host's real size.
     */
    override val sizeMode = SizeMode.Exact

    /**
     * The snapshot is seeded before content is provided, and the same encoded string is both
     * stored and rendered.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = buildPlannerData()
        val snap = data.encode()
        seedSnapshot(context, id, snap)
        provideSeededContent(snap) { WeekStripContent() }
    }
}

/** Decodes this instance's pushed planner snapshot and draws it. */
@Composable
fun WeekStripContent() {
    Body(decodePlannerData(rememberSnapshotJson()))
}

/**
 * Draws the header with the week's topic total, then either an empty hint or one bar column per
 * day; tapping anywhere opens the planner deep link.
 */
@Composable
private fun Body(data: PlannerData) {
    val ctx = LocalContext.current
    val size = LocalSize.current
    // At 280dp or wider, the padding, header font, fixed chrome height and bar width all switch to
    // their larger values.
    val wide = size.width >= 280.dp

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .rippleBackground(R.drawable.wr_card)
            .clickable(actionStartActivity(deepLink(ctx, "nothingnotes://planner")))
            .padding(if (wide) 14.dp else 11.dp)
    ) {
        WidgetHeader("Next 7 days", if (wide) 12.sp else 10.sp) {
            // Sums every day's total, whether or not its topics are done.
            val total = data.week.sumOf { it.total }
            Text(
                "$total TOPICS",
                style = TextStyle(
                    color = cp(greyText),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        }
        Spacer(GlanceModifier.height(10.dp))

        // With no days, the hint replaces the bars. return@Column leaves only the column lambda,
        // so the header and spacer still show.
        if (data.week.isEmpty()) {
            EmptyHint("No plan yet", "Note → menu → Make a plan")
            return@Column
        }

        // The busiest day's total sets the full bar height and is floored at 1.
        val maxTotal = data.week.maxOf { it.total }.coerceAtLeast(1)
        // Height left for the bars after padding and fixed chrome.
        val fixedH = if (wide) 62f else 56f
        // Subtracts both paddings and the fixed chrome, then clamps the result to 14..90. Example:
        // a wide host 200dp tall gives 200-28-62=110, clamped to 90. A narrow host 100dp tall
        // gives 100-22-56=22.
        val barSpace = (size.height.value - (if (wide) 14f else 11f) * 2 - fixedH)
            .coerceIn(14f, 90f)

        Row(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
            verticalAlignment = Alignment.Bottom
        ) {
            // Index 0 is labelled TODAY and drawn in the accent colour, so the first entry stands
            // for the current day.
            data.week.forEachIndexed { i, day ->
                val today = i == 0
                // Requiring a nonzero total keeps empty days from counting as finished.
                val allDone = day.total > 0 && day.done >= day.total
                // Example: barSpace 90, maxTotal 5, total 2 gives 2*90/5=36dp. An empty day gets a
                // 3dp stub, and any nonzero day gets at least 6dp.
                val frac = if (day.total == 0) 3f
                           else (day.total * barSpace / maxTotal).coerceAtLeast(6f)
                Column(
                    modifier = GlanceModifier.defaultWeight(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        if (today) "TODAY" else day.label,
                        style = TextStyle(
                            color = cp(if (today) whiteText else greyText),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                    Spacer(GlanceModifier.height(6.dp))
                    Box(
                        modifier = GlanceModifier
                            .width(if (wide) 18.dp else 13.dp)
                            .height(frac.dp)
                            .cornerRadius(6.dp)
                            .background(
                                when {
                                    // Colour order: empty days use the track colour first, then
                                    // today uses the accent even when it is all done, then
                                    // finished days are faint and the rest are grey.
                                    day.total == 0 -> trackBg
                                    today -> accent
                                    allDone -> faintText
                                    else -> greyText
                                }
                            )
                    ) {}
                    Spacer(GlanceModifier.height(5.dp))
                    Text(
                        if (day.total == 0) "–" else "${day.total}",
                        style = TextStyle(
                            color = cp(
                                if (day.total == 0) faintText else whiteText
                            ),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/*
 * Draws the planner home-screen widget with Glance. provideGlance builds the planner data and
 * encodes it to a string, hands that string to seedSnapshot for this widget id, then passes it to
 * provideSeededContent. PlannerContent decodes it back into PlannerData through
 * rememberSnapshotJson. Body then picks a layout from the widget's exact size: a small done/total
 * tile, or a card with a header, a progress line and one row per topic for today. Every tap target
 * opens the planner deep link, except the status dot of each topic row, which runs
 * ToggleTopicAction for that row's id.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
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
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.ixranex.nothingnotes.R

/**
 * Planner widget. Seeds the encoded planner snapshot for this instance
 * before handing the content over to Glance.
 */
class PlannerWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the widget's real current size, and the compact and big
     * thresholds in Body depend on that.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snap = buildPlannerData().encode()
        // This is keyed by this widget's id and runs before provideSeededContent is called. The
        // content expects the value to be stored already when it first reads it.
        seedSnapshot(context, id, snap)
        // The content reads the seeded snapshot rather than capturing it.
        provideSeededContent(snap) {
            PlannerContent()
        }
    }
}

/** Decodes this instance's pushed planner snapshot and draws it. */
@Composable
fun PlannerContent() {
    Body(decodePlannerData(rememberSnapshotJson()))
}

@SuppressLint("RestrictedApi")
@Composable
private fun Body(data: PlannerData) {
    val ctx = LocalContext.current
    val size = LocalSize.current
    // One short side is enough to make the widget compact, so both 140×200dp and 200×110dp are
    // compact. big needs both sides large, so 300×180dp is neither and gets 12dp padding with the
    // smaller header.
    val compact = size.width < 150.dp || size.height < 120.dp
    val big = size.width >= 260.dp && size.height >= 200.dp
    // One action is shared by the compact tile, every topic row and both clickable empty states,
    // so all of them open the same planner screen.
    val open = actionStartActivity(deepLink(ctx, "nothingnotes://planner"))

    val total = data.today.size
    // The done count comes from data.doneToday and is not counted from the done flags in
    // data.today. The two come from the snapshot separately.
    val doneCount = data.doneToday

    // The compact layout returns early, so none of the card below is built for small sizes.
    if (compact) {
        CompactBody(total, doneCount, open)
        return
    }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(widgetBg)
            .cornerRadius(22.dp)
            .padding(if (big) 16.dp else 12.dp),
    ) {
        WidgetHeader(title = "Today", fontSize = if (big) 13.sp else 11.sp, dotSize = if (big) 8.dp else 6.dp) {
            // With streak 3 this reads "Streak 3d". With streak 1, 2 of 4 topics done gives "2 / 4
            // done", because only streaks above 1 are shown. An empty day with no streak reads "No
            // topics".
            val streakText = if (data.streak > 1) "Streak ${data.streak}d" else if (total > 0) "$doneCount / $total done" else "No topics"
            Text(
                streakText, style = TextStyle(cp(greyText), 10.sp, FontWeight.Normal),
                maxLines = 1,
            )
        }

        // The total > 0 guard means the fraction is only computed with a non-zero divisor. For
        // example, 3 done of 4 passes 0.75 to ProgressLine.
        if (total > 0) {
            Spacer(GlanceModifier.height(10.dp))
            ProgressLine(doneCount.toFloat() / total)
            Spacer(GlanceModifier.height(4.dp))
            Text("$doneCount / $total DONE", style = TextStyle(cp(faintText), 9.sp, FontWeight.Bold), maxLines = 1)
        }

        Spacer(GlanceModifier.height(10.dp))

        // The empty states are tried in order. A named next topic wins, then the quiet "nothing
        // left" hint when plans exist, then the prompt to create a first plan.
        if (total > 0) {
            val today = data.today
            LazyColumn(
                modifier = GlanceModifier.fillMaxSize(),
            ) {
                // Each topic in today becomes one row, and the lazy column lets long days scroll
                // inside the widget.
                items(today) { row ->
                    TopicRowView(row, open, big)
                }
            }
        } else if (data.nextTopic.isNotBlank()) {
            // This state is shown only when nothing is scheduled today but the snapshot names an
            // upcoming topic. It prints nextTopic together with nextWhen.
            Box(modifier = GlanceModifier.fillMaxSize().clickable(open), contentAlignment = Alignment.Center) {
                Text("All caught up", style = TextStyle(cp(checkColor), 13.sp, FontWeight.Bold))
                Spacer(GlanceModifier.height(3.dp))
                Text("Next: ${data.nextTopic} · ${data.nextWhen}", style = TextStyle(cp(greyText), 10.sp, FontWeight.Normal), maxLines = 2, modifier = GlanceModifier.padding(horizontal = 8.dp))
            }
        } else if (data.hasPlans) {
            // hasPlans without a next topic means plans exist but nothing is pending, so the hint
            // is shown without a click target.
            EmptyHint("All caught up", "Nothing left to do")
        } else {
            Box(modifier = GlanceModifier.fillMaxSize().clickable(open), contentAlignment = Alignment.Center) {
                Text("No topics yet", style = TextStyle(cp(nothingWhite), 13.sp, FontWeight.Bold))
                Spacer(GlanceModifier.height(3.dp))
                Text("Plan a learning journey", style = TextStyle(cp(greyText), 10.sp, FontWeight.Medium))
            }
        }
    }
}

/**
 * The small tile is a single click target. With no topics it shows the calendar icon and an "Add
 * topic" prompt. Otherwise it shows the count, for example "2 / 5" above "done".
 */
@Composable
private fun CompactBody(total: Int, done: Int, onClick: Action) {
    Box(
        modifier = GlanceModifier.fillMaxSize().rippleBackground(R.drawable.wr_card)
            .clickable(onClick).padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (total == 0) {
                Image(
                    provider = ImageProvider(R.drawable.ic_calendar),
                    contentDescription = "Planner",
                    modifier = GlanceModifier.size(20.dp),
                    colorFilter = cf(greyText),
                )
                Spacer(GlanceModifier.height(4.dp))
                Text("Add topic", style = TextStyle(cp(greyText), 10.sp, FontWeight.Medium))
            } else {
                Text(
                    "$done / $total",
                    style = TextStyle(cp(nothingWhite), 14.sp, FontWeight.Bold),
                )
                Spacer(GlanceModifier.height(2.dp))
                Text(
                    "done",
                    style = TextStyle(cp(greyText), 8.sp, FontWeight.Medium),
                )
            }
        }
    }
}

/**
 * Lays out one row: the tappable status dot, then the subject and topic, then an optional time on
 * the right. Tapping anywhere else on the row opens the planner.
 */
@SuppressLint("RestrictedApi")
@Composable
private fun TopicRowView(row: TopicRow, openPlanner: Action, big: Boolean) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().rippleBackground(R.drawable.wr_row)
            .clickable(openPlanner)
            .padding(horizontal = 12.dp, vertical = if (big) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 18dp dot has its own click, which runs ToggleTopicAction with row.id under the
        // itemId key. This is separate from the row's open-planner click. The background drawable
        // and the check image both follow row.done.
        Box(
            modifier = GlanceModifier.size(18.dp).rippleBackground(
                if (row.done) R.drawable.wr_dot_done else R.drawable.wr_dot_todo,
            )
                .clickable(actionRunCallback<ToggleTopicAction>(
                    parameters = actionParametersOf(ToggleTopicAction.itemId to row.id)
                )),
            contentAlignment = Alignment.Center,
        ) {
            if (row.done) {
                Image(
                    provider = ImageProvider(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = GlanceModifier.size(10.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(checkColor)),
                )
            }
        }
        Spacer(GlanceModifier.width(10.dp))
        // The text column takes the remaining width, which keeps the time text against the row's
        // right edge.
        Column(modifier = GlanceModifier.defaultWeight()) {
            // The subject is uppercased and coloured orbit only in the big layout.
            Text(
                row.sub.uppercase(),
                style = TextStyle(cp(if (big) orbit else mutedText), 7.sp, FontWeight.Bold),
                maxLines = 1,
            )
            Text(
                row.topic,
                style = TextStyle(
                    color = cp(if (row.done) faintText else nothingWhite),
                    fontSize = if (big) 11.sp else 10.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
        }
        // Rows with a blank time get no spacer or time text at all.
        if (row.time.isNotBlank()) {
            Spacer(GlanceModifier.width(8.dp))
            Text(
                row.time,
                style = TextStyle(cp(if (row.done) faintText else greyText), 9.sp, FontWeight.Bold),
                maxLines = 1,
            )
        }
    }
}

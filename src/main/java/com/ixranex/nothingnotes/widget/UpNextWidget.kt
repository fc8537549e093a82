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
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ixranex.nothingnotes.R
import java.time.LocalTime

class UpNextWidget : GlanceAppWidget() {

    /**
     * Exact mode composes the content for each size the launcher reports.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = buildPlannerData()
        val payload = data.encode()
        // The snapshot is stored before composing so the first frame has data.
        seedSnapshot(context, id, payload)
        provideSeededContent(payload) { UpNextContent() }
    }
}

/**
 * "Up next" widget body: how far away the next open topic is and what it is,
 * based on the current time. Highlighted when it is within 30 minutes or
 * already past its start. Tapping opens the planner.
 */
/** Decodes this instance's pushed planner snapshot and draws it. */
@Composable
fun UpNextContent() {
    Body(decodePlannerData(rememberSnapshotJson()))
}

@Composable
private fun Body(data: PlannerData) {
    val context = LocalContext.current
    val size = LocalSize.current
    // Wide layouts are left-aligned with larger text; narrow ones are centred.
    val wide = size.width >= 150.dp

    val now = LocalTime.now()
    // Minutes since midnight, comparable with minuteOfDay; 14:05 gives 845.
    val nowMin = now.hour * 60 + now.minute
    val open = data.today.filter { !it.done }
    // First open topic at or after now in list order; if every open topic is already past, fall
    // back to the first one, which makes delta negative.
    val next = open.firstOrNull { it.minuteOfDay >= nowMin } ?: open.firstOrNull()

    // Label/colour are only meaningful while there's an open topic to count down
    // to. All-done/no-plan days keep plain text.
    val delta = next?.minuteOfDay?.minus(nowMin)
    // Both ends count, so a topic exactly 30 minutes away is still "soon".
    val soon = delta != null && delta in 0..30
    val overdue = delta != null && delta < 0

    val label = when {
        // No open topic today: show when the next scheduled one is, if any.
        next == null && data.nextTopic.isNotBlank() -> data.nextWhen.uppercase()
        next == null -> if (data.hasPlans) "ALL DONE" else "NO PLAN"
        // Reaching this branch means next is non-null, so delta is set.
        delta!! < 0 -> "NOW"
        // 135 minutes gives "IN 2H 15M"; under an hour shows minutes only.
        delta >= 60 -> "IN ${delta / 60}H ${delta % 60}M"
        else -> "IN ${delta}M"
    }

    // Without an open topic today, show the next scheduled one, or a dash when there is none.
    val title = next?.topic ?: data.nextTopic.ifBlank { "—" }

    Box(
        modifier = GlanceModifier.fillMaxSize()
            .rippleBackground(if (soon || overdue) R.drawable.wr_dot_done else R.drawable.wr_card)
            .clickable(actionStartActivity(deepLink(context, "nothingnotes://planner")))
            .padding(if (wide) 14.dp else 10.dp),
        contentAlignment = if (wide) Alignment.CenterStart else Alignment.Center,
    ) {
        Column(
            horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            Text(label, style = TextStyle(color = cp(if (soon || overdue) whiteText else greyText),
                fontSize = 9.sp, fontWeight = FontWeight.Bold), maxLines = 1)
            Spacer(GlanceModifier.height(3.dp))
            Text(title, style = TextStyle(color = cp(whiteText),
                fontSize = (if (wide) 15 else 12).sp, fontWeight = FontWeight.Bold),
                maxLines = 2)
            // The time line only appears for today's topic, never for the nextTopic fallback.
            next?.let {
                if (it.time.isNotBlank()) {
                    Spacer(GlanceModifier.height(2.dp))
                    Text(it.time, style = TextStyle(
                        color = cp(if (soon || overdue) whiteText else faintText),
                        fontSize = 10.sp, fontWeight = FontWeight.Medium), maxLines = 1)
                }
            }
        }
    }
}

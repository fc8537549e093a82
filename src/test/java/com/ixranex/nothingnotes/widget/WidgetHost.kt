package com.ixranex.nothingnotes.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The home screen's part, played for the widget tests: places a widget (the app's own receiver and
 * provider XML), lets Glance render it, shows the views the launcher would draw and taps them the
 * way the launcher would (PendingIntents sent, Glance's trampoline activity run).
 */
class WidgetHost(private val context: Context) {
    private val awm = AppWidgetManager.getInstance(context)

    /** Places a widget of [receiver] at [widthDp]×[heightDp] and returns its Glance id. */
    fun place(receiver: Class<out GlanceAppWidgetReceiver>, appWidgetId: Int, widthDp: Int, heightDp: Int): GlanceId {
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(context, receiver)
            minWidth = widthDp; minHeight = heightDp
        }
        shadowOf(awm).addInstalledProvider(info)
        shadowOf(awm).addBoundWidget(appWidgetId, info)
        awm.updateAppWidgetOptions(appWidgetId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        })
        return runBlocking { GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId) }
    }

    /** Runs [block] off the main thread (Glance's sessions need the main looper free) while the main looper is idled in steps. */
    fun run(block: suspend () -> Unit) {
        val job: Job = CoroutineScope(Dispatchers.Default).launch { block() }
        settleUntil { job.isCompleted }
        job.invokeOnCompletion { }
    }

    /** Asks Glance to redraw [widget] for [id] and waits until the launcher holds its views. */
    fun render(widget: GlanceAppWidget, id: GlanceId, appWidgetId: Int, expect: String? = null): View {
        run { widget.update(context, id) }
        settleUntil { view(appWidgetId)?.let { expect == null || texts(it).any { t -> expect in t } } == true }
        return view(appWidgetId)!!
    }

    fun view(appWidgetId: Int): View? = shadowOf(awm).getViewFor(appWidgetId)?.also { layout(it) }

    /** Idles the main looper in 100 ms steps until [done] (at most 20 s). */
    fun settleUntil(done: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        repeat(200) {
            main.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            if (done()) return
        }
        error("timed out waiting for the widget")
    }

    /** Every text the launcher shows in [root], lists included. */
    fun texts(root: View): List<String> = all(root).filterIsInstance<TextView>()
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** Taps the clickable view that holds [text] (or is a list item holding it) the way the launcher does. */
    fun tap(root: View, text: String) {
        val label = all(root).filterIsInstance<TextView>().first { text in it.text.toString() }
        var v: View = label
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                parent.performItemClick(v, parent.indexOfChild(v), parent.getItemIdAtPosition(parent.indexOfChild(v)))
                break
            }
            if (v.hasOnClickListeners()) { v.performClick(); break }
            v = parent as? View ?: error("nothing clickable holds \"$text\"")
        }
        deliverStartedActivities()
    }

    /** Taps the [index]th clickable view without text of its own (e.g. a check box) in the row holding [text]. */
    fun tapBoxIn(root: View, text: String) {
        val label = all(root).filterIsInstance<TextView>().first { text in it.text.toString() }
        var row = label.parent as ViewGroup
        val box = all(row).firstOrNull { it !== row && it.hasOnClickListeners() && it !is TextView }
            ?: error("no box in the row of \"$text\"")
        box.performClick()
        deliverStartedActivities()
    }

    /** Activities the taps started: Glance's own trampolines are run here; the app's are returned. */
    val startedAppActivities = mutableListOf<Intent>()

    private fun deliverStartedActivities() {
        val app = shadowOf(context as android.app.Application)
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val cls = intent.component?.className.orEmpty()
            if (cls.startsWith("androidx.glance.")) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(cls) as Class<Activity>
                Robolectric.buildActivity(type, intent).create().start().resume()
            } else startedAppActivities += intent
        }
    }

    private fun layout(v: View) {
        val dm = context.resources.displayMetrics
        val w = (320 * dm.density).toInt(); val h = (480 * dm.density).toInt()
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}

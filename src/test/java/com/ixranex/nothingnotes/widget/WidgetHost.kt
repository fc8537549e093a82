package com.ixranex.nothingnotes.widget

import android.app.Activity
import android.app.Application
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
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The home screen's part, played for the widget tests: places a widget of the app's own receiver,
 * lets Glance render it, shows the views a launcher would draw and taps them the way a launcher
 * does (the PendingIntents are sent; Glance's own trampoline activity is run, the app's activities
 * are collected in [started]).
 */
class WidgetHost(private val context: Application) {
    private val awm = AppWidgetManager.getInstance(context)

    /** Activities of the app that taps started, oldest first. */
    val started = mutableListOf<Intent>()

    init {
        // Glance runs its sessions as WorkManager work; on a phone WorkManager starts with the app
        // (a fresh one for each test's app here).
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Each update is drawn afresh, as a launcher shows new RemoteViews.
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true)
    }

    /** Places a widget of [receiver] at [widthDp]×[heightDp] as [appWidgetId]. */
    fun place(receiver: Class<out GlanceAppWidgetReceiver>, appWidgetId: Int, widthDp: Int, heightDp: Int) {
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
    }

    /** Runs [block] off the main thread, idling the main looper meanwhile (Glance posts to it). */
    fun run(block: suspend () -> Unit) {
        var failure: Throwable? = null
        val job = CoroutineScope(Dispatchers.Default).launch { runCatching { block() }.onFailure { failure = it } }
        settleUntil("work to finish") { job.isCompleted }
        failure?.let { throw AssertionError("widget work failed", it) }
    }

    /**
     * Has the widget's receiver update it, as a launcher's APPWIDGET_UPDATE does, and waits until it
     * shows [expect]. Robolectric hands an APPWIDGET_UPDATE to every receiver whose filter matches,
     * named component or not, so the receiver's own explicit update action is sent instead: Glance's
     * receiver runs the same onUpdate for it.
     */
    fun render(appWidgetId: Int, expect: String): View {
        context.sendBroadcast(
            Intent(GlanceAppWidgetReceiver.ACTION_DEBUG_UPDATE)
                .setComponent(awm.getAppWidgetInfo(appWidgetId).provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        )
        return awaitText(appWidgetId, expect)
    }

    /** Waits until widget [appWidgetId] shows a text containing [expect] (anything, when empty) and returns its views. */
    fun awaitText(appWidgetId: Int, expect: String): View {
        settleUntil("\"$expect\" on widget $appWidgetId (showing ${view(appWidgetId)?.let { texts(it) }})") {
            view(appWidgetId)?.let { v -> expect.isEmpty() || texts(v).any { expect in it } } == true
        }
        return view(appWidgetId)!!
    }

    /** The views the launcher shows for [appWidgetId], measured and laid out. */
    fun view(appWidgetId: Int): View? = shadowOf(awm).getViewFor(appWidgetId)?.also { layout(it) }

    /** Idles the main looper in 100 ms steps until [done], for at most 60 s of real time (Glance composes on its own threads). */
    fun settleUntil(what: String, done: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            if (done()) return
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Every visible text in [root], list items included. */
    fun texts(root: View): List<String> = all(root).filterIsInstance<TextView>()
        .filter { visible(it) }.map { it.text.toString() }

    private fun visible(v: View): Boolean =
        v.visibility == View.VISIBLE && (v.parent as? View)?.let { visible(it) } ?: true

    /** Taps what holds the text [text]: the nearest clickable view around it, or its list item; the card when [text] is empty. */
    fun tap(root: View, text: String) {
        var v: View = if (text.isNotEmpty()) label(root, text)
        else all(root).firstOrNull { it.hasOnClickListeners() } ?: throw AssertionError("nothing on the widget can be tapped")
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                break
            }
            if (v.hasOnClickListeners()) { v.performClick(); break }
            v = parent as? View ?: throw AssertionError("nothing clickable holds \"$text\"")
        }
        deliverStarted()
    }

    /** Taps the clickable view without text (a check box or dot) that stands beside the text [text]. */
    fun tapBeside(root: View, text: String) {
        val label = label(root, text)
        var ancestor = label.parent as ViewGroup
        while (true) {
            val box = all(ancestor).firstOrNull {
                it !== ancestor && it.hasOnClickListeners() && !contains(it, label) && all(it).none { c -> c is TextView && c.text.isNotEmpty() && c.text != "✓" }
            }
            if (box != null) { box.performClick(); break }
            ancestor = ancestor.parent as? ViewGroup ?: throw AssertionError("no box beside \"$text\"")
        }
        deliverStarted()
    }

    private fun label(root: View, text: String): TextView =
        all(root).filterIsInstance<TextView>().firstOrNull { text in it.text.toString() }
            ?: throw AssertionError("no \"$text\" in ${texts(root)}")

    /** Glance's trampoline activities are run as the system would; the app's own are kept in [started]. */
    private fun deliverStarted() {
        val app = shadowOf(context)
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val cls = intent.component?.className.orEmpty()
            if (cls.startsWith("androidx.glance.")) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
            } else started += intent
        }
    }

    private fun layout(v: View) {
        val dm = context.resources.displayMetrics
        val spec = { dp: Int -> View.MeasureSpec.makeMeasureSpec((dp * dm.density).toInt(), View.MeasureSpec.AT_MOST) }
        v.measure(spec(400), spec(600))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    private fun contains(parent: View, child: View): Boolean = all(parent).any { it === child }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}

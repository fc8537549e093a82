package com.ixranex.nothingnotes

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.ixranex.nothingnotes.stubs.calendar.CalendarStubProvider
import com.ixranex.nothingnotes.stubs.documents.FolderStubProvider
import com.ixranex.nothingnotes.widget.WidgetHost
import java.io.File
import java.time.Duration
import java.util.Date
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start: runs the real NotesApp and MainActivity under Robolectric, the host here, the way a
 * person would. It plays the host's part — the phone, its system screens and its launcher — and no
 * more. Not part of the plain test run (pom.xml leaves it out); README says how to run it.
 *
 * -Dstart.intent: how the app is started — a link such as `nothingnotes://note/1`, or `text:<words>`
 *   to share text into it (ACTION_SEND); a plain launch when absent.
 * -Dstart.widget: a widget of the app (QuickNote, PinnedNotes, Checklist, Planner, UpNext, Streak,
 *   WeekStrip) placed on a home screen instead of a launch; `tap:` taps its texts, and the app starts
 *   when a tap opens it.
 * -Dstart.folder: a folder on this machine that the system's file and folder pickers offer
 *   (stubs' FolderStubProvider).
 * -Dstart.steps: what a person's hands do, separated by `;` — `tap:<text or description>`,
 *   `hold:<text or description>` (a long press), `field:<n>` (taps the n-th text field, 1 the first),
 *   `type:<text>` (into the text field that has focus, else the first), `back` (the system back
 *   gesture), `wait:<millis>` (time passes), `alarms` (fires every alarm the app has set, as the
 *   time reaching it would), `pick:<name>` (answers the app's request for a document with that file
 *   of the folder, or for a folder with the folder itself).
 * A permission the app asks for is granted, as a person tapping Allow would. After the start and
 * after each step it prints the screen (the Compose semantics tree as text, or the widget's texts)
 * and the app's notifications, and writes target/start/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    /** The app's activity on screen; null while only the widget shows. */
    private var scenario: ActivityScenario<out Activity>? = null
    private val launcher by lazy { WidgetHost(app) }
    /** The app's activity while it is open (back on the home screen closes it). */
    private val open get() = scenario?.takeIf { it.state != Lifecycle.State.DESTROYED }
    private var answered: ShadowActivity.PermissionsRequest? = null

    @Test
    fun start() {
        // The phone's calendar app, which the planner writes to, and the files a picker offers.
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
        System.getProperty("start.folder")?.let {
            Robolectric.buildContentProvider(FolderStubProvider::class.java).create(FolderStubProvider.info(app, File(it)))
        }
        val widget = System.getProperty("start.widget")
        if (widget != null) {
            @Suppress("UNCHECKED_CAST")
            val receiver = Class.forName("com.ixranex.nothingnotes.widget.${widget}WidgetReceiver") as Class<out GlanceAppWidgetReceiver>
            launcher.place(receiver, WIDGET, 300, 260)
            launcher.render(WIDGET, "")
        } else {
            scenario = rule.launchApp(startIntent())
        }
        allowAsked()
        show(0)
        System.getProperty("start.steps").orEmpty().split(';').filter { it.isNotBlank() }
            .forEachIndexed { i, step ->
                val (verb, arg) = step.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                println("== step ${i + 1}: $step")
                runCatching { act(verb, arg) }.onFailure {
                    println("== step failed: ${it.message.orEmpty().lines().filter { line -> line.isNotBlank() }.take(2).joinToString(" ")}")
                }
                rule.settle(1_500)
                if (allowAsked()) rule.settle(1_500)
                show(i + 1)
            }
        open?.close()
    }

    private fun act(verb: String, arg: String) {
        when (verb) {
            "tap" -> if (scenario == null) tapWidget(arg) else find(arg).performClick()
            "hold" -> find(arg).performTouchInput { longClick() }
            "field" -> rule.onAllNodes(hasSetTextAction())[arg.toInt() - 1].performClick()
            "type" -> typingField().performTextInput(arg)
            "back" -> open!!.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> rule.settle(arg.toLong())
            "alarms" -> fireAlarms()
            "pick" -> open!!.pick(arg)
            else -> println("== unknown step: $verb")
        }
    }

    private fun startIntent(): Intent {
        val given = System.getProperty("start.intent").orEmpty()
        return when {
            given.startsWith("text:") -> Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, given.removePrefix("text:"))
            given.isNotBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse(given))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
    }

    /**
     * What shows [what] as text or description, in the frontmost window (a sheet or dialog over the
     * screen) first, scrolled into view as a person would.
     */
    private fun find(what: String): SemanticsNodeInteraction {
        val shows = hasText(what, substring = true) or hasContentDescription(what, substring = true)
        val matches = rule.onAllNodes(shows)
        // Lists lay out only what is in view: each is scrolled to it first.
        if (matches.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction()).let { lists ->
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(shows) } }
        }
        val windows = rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.id }
        val front = matches.fetchSemanticsNodes().withIndex().maxByOrNull { (_, node) ->
            windows.indexOf(generateSequence(node) { it.parent }.last().id)
        }?.index ?: 0
        return matches[front].also { runCatching { it.performScrollTo() } }
    }

    /** The text field that has focus, else the first. */
    private fun typingField(): SemanticsNodeInteraction {
        val focused = rule.onAllNodes(hasSetTextAction() and isFocused())
        return if (focused.fetchSemanticsNodes().isNotEmpty()) focused.onFirst() else rule.onAllNodes(hasSetTextAction()).onFirst()
    }

    /** Taps the widget's text [what]; when that opens the app, the app is what shows from then on. */
    private fun tapWidget(what: String) {
        launcher.tap(launcher.view(WIDGET)!!, what)
        launcher.started.removeFirstOrNull()?.let { opened ->
            scenario = ActivityScenario.launch<Activity>(opened)
            rule.settle(2_500)
        }
    }

    /** Answers the app's newest permission request as a person tapping Allow; true when there was one. */
    private fun allowAsked(): Boolean {
        val shown = open ?: return false
        var newest: ShadowActivity.PermissionsRequest? = null
        shown.onActivity { newest = shadowOf(it).lastRequestedPermission }
        val request = newest?.takeIf { it !== answered } ?: return false
        answered = request
        println("== allowed: ${request.requestedPermissions.joinToString()}")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        shown.onActivity {
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        return true
    }

    /** Fires each alarm the app has set, in time order, moving the clock to it first. */
    private fun fireAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.sortedBy { it.triggerAtMs }.forEach { alarm ->
            val wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
            val now = if (wallClock) System.currentTimeMillis() else SystemClock.elapsedRealtime()
            if (alarm.triggerAtMs > now) ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtMs - now))
            println("== alarm fired: ${if (wallClock) Date(alarm.triggerAtMs) else "${alarm.triggerAtMs} ms after boot"}")
            alarms.fireAlarm(alarm)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun show(n: Int) {
        println("== screen $n")
        val shown = open
        when {
            scenario == null -> println(launcher.texts(launcher.view(WIDGET)!!).joinToString("\n"))
            shown == null -> println("(the app is closed)")
            else -> println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        }
        app.getSystemService(NotificationManager::class.java).let { shadowOf(it).allNotifications }.forEach {
            val extras = it.extras
            println("== notification [${it.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                it.actions.orEmpty().joinToString("") { action -> " [${action.title}]" })
        }
        shown?.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    val file = File("target/start/screen-$n.png").apply { parentFile?.mkdirs() }
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("== picture: ${file.absolutePath}")
                }
            }, Handler(Looper.getMainLooper()))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        /** The placed widget's id. */
        const val WIDGET = 1
    }
}

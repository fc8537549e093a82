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
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.speech.RecognizerIntent
import android.view.PixelCopy
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start: runs the real NotesApp and MainActivity under Robolectric, the host here, the way a
 * person would. It plays the host's part — the phone, its system screens and its launcher — and no
 * more. Not part of the plain test run (pom.xml leaves it out); README says how to run it.
 *
 * -Dstart.intent: how the app is started — a link such as `nothingnotes://note/1`, or `text:<words>`
 *   to share text into it (ACTION_SEND); a plain launch when absent.
 * -Dstart.widget: a widget of the app (QuickNote, PinnedNotes, Checklist, Planner, UpNext, Streak,
 *   WeekStrip) placed on a home screen instead of a launch, as the step `widget:` does.
 * -Dstart.folder: a folder on this machine that the system's file and folder pickers offer
 *   (stubs' FolderStubProvider).
 * -Dstart.location: `<lat>,<lng>`, where the phone is.
 * -Dstart.steps: what a person does, separated by `;` — `tap:<text or description>`,
 *   `hold:<text or description>` (a long press), `field:<n>` (taps the n-th text field, 1 the first),
 *   `type:<text>` (into the text field that has focus, else the first), `back` (the system back
 *   gesture), `wait:<millis>` (time passes), `alarms` (fires every alarm the app has set, as the
 *   time reaching it would), `pick:<name>` (answers the app's request for a document with that file
 *   of the folder, or for a folder with the folder itself), `widget:<Name>` (goes to the home screen,
 *   closing the app's screen, and places that widget; `tap:` then taps its texts, `tap:` alone the
 *   card, and the app shows again when a tap opens it), `shake`, `knock` (two on the back),
 *   `fingers:<n>` (n fingers tap the note's page at once), `draw` (a finger drags across the
 *   page), `go:<lat>,<lng>` (the phone moves there), `finger` (a touch on the fingerprint sensor),
 *   `say:<words>` (answers the app's speech request), `work` (the app's scheduled work runs, its
 *   time come), `tick:<text>` (taps the clickable element without text — a box, dot or switch —
 *   beside that text, on the app's screen or the widget), `enter` (the keyboard's action key, for
 *   the text field that has focus), `drag:<text>:<dx>,<dy>` (a finger presses on the innermost
 *   element showing that text or description and moves by dx, dy px), `point:<x>,<y>` (taps that
 *   point of the frontmost window, in px as the printed tree gives it).
 * A permission the app asks for is granted, as a person tapping Allow would; a fingerprint is
 * enrolled. Time passes only by settle's steps. After the start and after each step it prints the
 * screen (the Compose semantics tree as text, or the widget's texts), the app's notifications and
 * the other apps' activities it started, and writes target/start/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProximityAlerts::class])
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    /** The app's activity shown last; the home screen shows while none is open. */
    private var scenario: ActivityScenario<out Activity>? = null
    private lateinit var launcher: WidgetHost
    /** The widget placed last on the home screen. */
    private var widget: Int? = null
    /** The app's activity while it is open (back on the home screen closes it). */
    private val open get() = scenario?.takeIf { it.state != Lifecycle.State.DESTROYED }
    /** Other apps' activities that the app started since the screen was printed. */
    private val elsewhere = mutableListOf<Intent>()
    /** The app's open request to the speech recogniser. */
    private var listening: Intent? = null

    @Test
    fun start() {
        rule.mainClock.autoAdvance = false
        // The phone's calendar app, which the planner writes to, its launcher (WorkManager starts
        // with the phone), its sensors, and the files a picker offers.
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
        launcher = WidgetHost(app)
        addAccelerometer()
        enrolFingerprint(true)
        System.getProperty("start.location")?.let { at -> at.coordinates().let { placePhone(it[0], it[1]) } }
        System.getProperty("start.folder")?.let {
            Robolectric.buildContentProvider(FolderStubProvider::class.java).create(FolderStubProvider.info(app, File(it)))
        }
        val onHome = System.getProperty("start.widget")
        if (onHome != null) placeWidget(onHome) else scenario = rule.launchApp(startIntent())
        if (lookAtStarted()) rule.settle(1_500)
        show(0)
        System.getProperty("start.steps").orEmpty().split(';').filter { it.isNotBlank() }
            .forEachIndexed { i, step ->
                val (verb, arg) = step.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                println("== step ${i + 1}: $step")
                runCatching { act(verb, arg) }.onFailure {
                    println("== step failed: ${it.message.orEmpty().lines().filter { line -> line.isNotBlank() }.take(2).joinToString(" ")}")
                }
                settleStep()
                closeFinished()
                if (lookAtStarted()) settleStep()
                show(i + 1)
            }
        open?.close()
    }

    private fun act(verb: String, arg: String) {
        when (verb) {
            "tap" -> if (open == null) onWidget { launcher.tap(it, arg) } else find(arg).performClick()
            "tick" -> if (open == null) onWidget { launcher.tapBeside(it, arg) } else beside(arg).performClick()
            "hold" -> find(arg).performTouchInput { longClick() }
            "field" -> rule.onAllNodes(hasSetTextAction())[arg.toInt() - 1].performClick()
            "type" -> typingField().performTextInput(arg)
            "enter" -> typingField().performImeAction()
            "back" -> shown().onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> rule.settle(arg.toLong())
            "alarms" -> fireAlarms()
            "pick" -> shown().pick(arg)
            "widget" -> placeWidget(arg)
            "shake" -> shake()
            "knock" -> knock()
            "fingers" -> rule.onAllNodes(hasSetTextAction())[1].fingerTap(arg.toInt())
            "draw" -> rule.onAllNodes(isRoot()).onFirst().drag()
            "drag" -> arg.substringAfterLast(':').coordinates().let { (dx, dy) ->
                find(arg.substringBeforeLast(':'), innermost = true).drag(Offset(dx.toFloat(), dy.toFloat()))
            }
            "point" -> arg.coordinates().let { (x, y) ->
                rule.onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(x.toFloat(), y.toFloat())) }
            }
            "go" -> arg.coordinates().let { go(it[0], it[1]) }
            "finger" -> touchSensor()
            "say" -> shown().onActivity { it.say(listening ?: error("the app is not listening"), arg) }.also { listening = null }
            "work" -> runScheduledWork().forEach { println("== work ran: $it") }
            else -> println("== unknown step: $verb")
        }
    }

    private fun shown() = open ?: error("the app is closed")

    private fun String.coordinates() = split(',').map { it.trim().toDouble() }

    /**
     * Lets a step's time pass: 1.5 s, then a second more while the screen still changes (work on
     * other threads, such as the save on back, can land late and start a screen change), 5 s at most.
     */
    private fun settleStep() {
        rule.settle(1_500)
        var before = screenText()
        repeat(5) {
            rule.settle(1_000)
            val now = screenText()
            if (now == before) return
            before = now
        }
    }

    /** The Compose semantics tree as text; null while no Compose screen shows. */
    private fun screenText() = runCatching { rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE) }.getOrNull()

    /** An activity of the app's that has finished (VoiceCaptureActivity once it has heard) is closed, as the system does. */
    private fun closeFinished() = open?.let { shown ->
        var finishing = false
        shown.onActivity { finishing = it.isFinishing }
        if (finishing) shown.close()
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
     * screen) first, scrolled into view as a person would; with [innermost], the element itself
     * rather than the card or button that holds it.
     */
    private fun find(what: String, innermost: Boolean = false): SemanticsNodeInteraction {
        val shows = hasText(what, substring = true) or hasContentDescription(what, substring = true)
        val matches = rule.onAllNodes(shows, useUnmergedTree = innermost)
        // Lists lay out only what is in view: each is scrolled to it first.
        if (matches.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction()).let { lists ->
            lists.fetchSemanticsNodes().indices.forEach { scrolling { lists[it].performScrollToNode(shows) } }
        }
        val windows = rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.id }
        val front = matches.fetchSemanticsNodes().withIndex().maxByOrNull { (_, node) ->
            windows.indexOf(generateSequence(node) { it.parent }.last().id)
        }?.index ?: 0
        return matches[front].also { if (!it.isDisplayed()) scrolling { it.performScrollTo() } }
    }

    /**
     * The clickable element without text (a check box, dot or switch) that stands beside the text
     * [what]: among the elements around it, the nearest first, the first on its row (else the first).
     */
    private fun beside(what: String): SemanticsNodeInteraction {
        val label = find(what, innermost = true).fetchSemanticsNode()
        val holders = generateSequence(label) { it.parent }.toList()
        val holderIds = holders.map { it.id }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        fun SemanticsNode.onRow() = boundsInRoot.top < label.boundsInRoot.bottom && boundsInRoot.bottom > label.boundsInRoot.top
        val box = holders.firstNotNullOfOrNull { around ->
            around.all().filter { node ->
                node.id !in holderIds && SemanticsActions.OnClick in node.config &&
                    node.all().none { SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config }
            }.let { boxes -> boxes.firstOrNull { it.onRow() } ?: boxes.firstOrNull() }
        } ?: error("nothing to tick beside \"$what\"")
        return rule.onNode(SemanticsMatcher("#${box.id}") { it.id == box.id }, useUnmergedTree = true)
    }

    /** Scrolls to what a person looks for; a scroll moves frame by frame, so the clock runs with it. */
    private fun scrolling(scroll: () -> Unit) {
        rule.mainClock.autoAdvance = true
        runCatching(scroll)
        rule.mainClock.autoAdvance = false
    }

    /** The text field that has focus, else the first. */
    private fun typingField(): SemanticsNodeInteraction {
        val focused = rule.onAllNodes(hasSetTextAction() and isFocused())
        return if (focused.fetchSemanticsNodes().isNotEmpty()) focused.onFirst() else rule.onAllNodes(hasSetTextAction()).onFirst()
    }

    /**
     * The person goes to the home screen (the app's screen closes, as leaving it would) and places
     * the widget [name] of the app's there.
     */
    private fun placeWidget(name: String) {
        open?.close()
        @Suppress("UNCHECKED_CAST")
        val receiver = Class.forName("com.ixranex.nothingnotes.widget.${name}WidgetReceiver") as Class<out GlanceAppWidgetReceiver>
        val id = (widget ?: 0) + 1
        launcher.place(receiver, id, 300, 260)
        launcher.render(id, "")
        widget = id
    }

    /** A tap on the placed widget's views ([tap]); when that opens the app, the app is what shows from then on. */
    private fun onWidget(tap: (View) -> Unit) {
        tap(launcher.view(widget ?: error("the app is closed and no widget is placed"))!!)
        launcher.started.removeFirstOrNull()?.let { opened ->
            scenario = ActivityScenario.launch<Activity>(opened)
            rule.settle(2_500)
        }
    }

    /**
     * Looks at the activities the app started since the last look: a permission request is answered
     * as a person tapping Allow would (true when there was one), as the system hands back its
     * result; another app's screen is kept to be printed.
     */
    private fun lookAtStarted(): Boolean {
        var allowed = false
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            when {
                intent.action == REQUEST_PERMISSIONS -> { allow(intent); allowed = true }
                intent.component?.packageName != app.packageName -> elsewhere += intent
            }
            if (intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH) listening = intent
        }
        return allowed
    }

    private fun allow(asked: Intent) {
        val names = asked.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        println("== allowed: ${names.joinToString()}")
        shadowOf(app).grantPermissions(*names)
        val answer = Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        shown().onActivity { shadowOf(it).receiveResult(asked, Activity.RESULT_OK, answer) }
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
            shown != null -> println(screenText() ?: "(nothing of the app's own shows)")
            widget != null -> println(launcher.texts(launcher.view(widget!!)!!).ifEmpty { listOf("(blank)") }.joinToString("\n"))
            else -> println("(the app is closed)")
        }
        app.getSystemService(NotificationManager::class.java).let { shadowOf(it).allNotifications }.forEach {
            val extras = it.extras
            println("== notification [${it.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                it.actions.orEmpty().joinToString("") { action -> " [${action.title}]" })
        }
        lookAtStarted()
        elsewhere.forEach { started ->
            // A chooser is printed as what it offers to send.
            @Suppress("DEPRECATION")
            val intent = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: started
            val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT) ?: intent.getStringExtra(AlarmClock.EXTRA_MESSAGE)
            println("== started: ${listOfNotNull(intent.action, intent.dataString ?: intent.type, text).joinToString(" ")}")
        }
        elsewhere.clear()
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
        /** The system's permission screen, and what it hands back (PackageManager's, hidden from apps). */
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}

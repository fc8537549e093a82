package com.ixranex.nothingnotes

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import android.provider.CalendarContract
import com.ixranex.nothingnotes.stubs.calendar.CalendarStubProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the real NotesApp and MainActivity under Robolectric, the host here, the way a
 * person would. Not part of the plain test run (pom.xml leaves it out); README says how to run it.
 *
 * -Dstart.intent: how the app is started — a link such as `nothingnotes://note/1`, or `text:<words>`
 *   to share text into it (ACTION_SEND); a plain launch when absent.
 * -Dstart.steps: what a person's hands do, separated by `;` — `tap:<text or description>`,
 *   `type:<text>` (into the first text field), `wait:<millis>`.
 * After the start and after each step it prints the screen (the Compose semantics tree as text) and
 * writes target/start/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The phone's calendar app, which the planner writes to.
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
        val given = System.getProperty("start.intent").orEmpty()
        val intent = when {
            given.startsWith("text:") -> Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, given.removePrefix("text:"))
            given.isNotBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse(given))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }.setClass(app, MainActivity::class.java)
        rule.launchApp(intent).use { scenario ->
            show(scenario, 0)
            System.getProperty("start.steps").orEmpty().split(';').filter { it.isNotBlank() }
                .forEachIndexed { i, step ->
                    val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    println("== step ${i + 1}: $step")
                    when (verb) {
                        "tap" -> find(arg).performClick()
                        "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
                        "wait" -> rule.settle(arg.toLong())
                    }
                    rule.settle(1_500)
                    show(scenario, i + 1)
                }
        }
    }

    private fun find(what: String): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(what, substring = true) or hasContentDescription(what, substring = true)).onFirst()

    private fun show(scenario: ActivityScenario<MainActivity>, n: Int) {
        println("== screen $n")
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        scenario.onActivity { activity ->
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
}

/*
 * Drives each AI tool end to end under Robolectric. A note is stored, opened in the editor and run
 * through a tool picked from the AI tools sheet, then the saved note is read back from the
 * repository. The model-backed tests call installModel() first, and staged() waits for the KEEP /
 * RETRY bar that their results pass through before they reach the note. Photo input is a PNG drawn
 * with AWT whose file Uri is handed back as the picker's result. Shared images arrive through an
 * ACTION_SEND launch, and the new note is found by comparing note ids before and after.
 */
package com.ixranex.nothingnotes.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixranex.nothingnotes.ai.AiWorkService
import com.ixranex.nothingnotes.ai.LocalLlm
import com.ixranex.nothingnotes.settle
import com.ixranex.nothingnotes.util.Checklist
import com.ixranex.nothingnotes.util.htmlToPlain
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The AI tools, from the editor (or an image shared in) to the note. */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest : EditorKit() {

    /** A picture of [words] in black on white, as a camera or a screenshot gives it. */
    private fun picture(words: String): File {
        // AWT drawing in a JVM test with no display needs headless mode set before the first
        // Graphics2D is made.
        System.setProperty("java.awt.headless", "true")
        // A 640 by 160 RGB canvas. Text at 48 px sans-serif with its baseline at y = 100 fits one
        // short line starting 20 px from the left.
        val image = BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            // Skipped for an empty string, so picture("") stays plain white with no text to read.
            if (words.isNotEmpty()) drawString(words, 20, 100)
            // dispose() frees the graphics context before the pixels are written out.
            dispose()
        }
        // Named by the text's length, so "Buy milk today" gives photo-14.png and the blank picture
        // gives photo-0.png. This keeps the two pictures in one test from overwriting each other.
        return File(app.cacheDir, "photo-${words.length}.png").also { ImageIO.write(image, "png", it) }
    }

    /** Waits for a staged result and its KEEP / RETRY bar. */
    private fun staged() {
        // Polls in 300 ms steps of app time, since the result appears only after the app's clock
        // has moved on.
        waitFor { rule.settle(300); shows("KEEP", exact = true) }
        see("KEEP", exact = true)
    }

    @Test
    fun modelInstallsFromTheServerAndIsRemoved() {
        // Guards the download below: the small model's url must start with modelHost before the
        // button is tapped.
        assertTrue(LocalLlm.Model.SMALL.url.startsWith(modelHost))
        val id = note("Model", "<p>text</p>")
        open(id).use {
            aiTools()
            tap("Download Compact model")
            // Waits up to 60 s for the state to leave both Downloading and Absent. It then stops
            // on Ready or on any other state, and the next assert tells which.
            waitFor(60_000) { LocalLlm.state.value !is LocalLlm.State.Downloading && LocalLlm.state.value != LocalLlm.State.Absent }
            assertEquals(LocalLlm.State.Ready, LocalLlm.state.value)
            // The model file must hold exactly MODEL_BYTES bytes, and no text-model.task.part file
            // may be left in filesDir.
            assertEquals(MODEL_BYTES, LocalLlm.modelFile(app).length())
            assertFalse(File(app.filesDir, "text-model.task.part").exists())
            // Lets the Ready state reach the screen before Remove model is looked for.
            rule.settle()
            tap("Remove model")
            // Checked straight after the tap, with no extra settle: the state is Absent and the
            // file is gone.
            assertEquals(LocalLlm.State.Absent, LocalLlm.state.value)
            assertFalse(LocalLlm.modelFile(app).exists())
        }
    }

    @Test
    fun smartActionIsStagedKeptAndRetried() {
        installModel()
        val id = note("Meeting", "<p>We chose the blue plan.</p>")
        open(id).use { screen ->
            aiTools()
            tap("Continue writing")
            staged()
            // RETRY replaces the staged text with a new run, so the bar has to come back before
            // KEEP is tapped.
            tap("RETRY", exact = true)
            staged()
            // The longer wait after KEEP lets the kept text land in the note before back leaves
            // the editor.
            tap("KEEP", exact = true, wait = 1_500)
            back(screen)
        }
        // Continue adds its text after the note's.
        assertEquals(2, Regex("blue plan").findAll(saved(id).content).count())
    }

    @Test
    fun promptRunsAFreeInstruction() {
        installModel()
        val id = note("Story", "<p>Once there was a fox.</p>")
        open(id).use {
            aiTools()
            tap("Prompt")
            // A tap on the card's title leaves the prompt open.
            rule.onAllNodes(hasText("PROMPT"), useUnmergedTree = true).onFirst().performClick()
            rule.settle()
            see("RUN", exact = true)
            // onLast picks the last field that accepts text, which here is the prompt's input
            // rather than the note body.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Make it longer")
            rule.settle()
            tap("RUN", exact = true)
            staged()
            // The tool's name, Prompt, is still on screen along with the staged result.
            see("Prompt")
        }
    }

    @Test
    fun askAnswersFromTheNote() {
        installModel()
        val id = note("Minutes", "<p>The meeting is on Monday. We chose the blue plan.</p>")
        open(id).use {
            aiTools()
            tap("Ask this note")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Which plan did we choose?")
            rule.settle()
            tap("ASK", exact = true)
            // The exact match needs a node whose whole text is the note's second sentence.
            waitFor { rule.settle(300); shows("We chose the blue plan.", exact = true) }
            see("We chose the blue plan.", exact = true)
        }
    }

    @Test
    fun suggestedTagsAreAdded() {
        installModel()
        // Three one-word paragraphs; the assertion below expects exactly these words as tags, in
        // this order.
        val id = note("Holiday", "<p>travel</p><p>budget</p><p>hotel</p>")
        open(id).use { screen ->
            aiTools()
            tap("Suggest tags")
            waitFor { rule.settle(300); shows("Suggested tags") }
            tap("ADD", exact = true)
            back(screen)
        }
        // Tags are stored as one comma-joined string with no spaces.
        assertEquals("travel,budget,hotel", saved(id).tags)
    }

    @Test
    fun revisionCardsAreShown() {
        installModel()
        val id = note("Chemistry", "<p>Q: What is water made of?</p><p>A: Hydrogen and oxygen.</p>")
        open(id).use {
            aiTools()
            tap("Revision cards")
            // One Q/A pair in the note gives one card, so the counter reads CARD 1 OF 1.
            waitFor { rule.settle(300); shows("CARD 1 OF 1") }
            see("What is water made of?")
            // A tap on the panel's title leaves the cards open.
            rule.onAllNodes(hasText("CARD 1 OF 1"), useUnmergedTree = true).onFirst().performClick()
            rule.settle()
            see("CARD 1 OF 1")
        }
    }

    @Test
    fun translationIsStagedAndRetriedAsATranslation() {
        val id = note("Greeting", "<p>Good morning</p>")
        open(id).use { screen ->
            aiTools()
            tap("Translate")
            // No language pack here holds English to German: the app says so for four seconds and
            // changes nothing. The Compose clock moves only by settle's steps once the list has
            // scrolled to the language.
            node("Deutsch").performScrollTo()
            rule.mainClock.autoAdvance = false
            node("Deutsch").performClick()
            waitFor { rule.settle(300); shows("Translation failed") }
            see("Translation failed")
            // 4 000 ms runs as 40 steps of 100 ms. Together they cover the message's four seconds,
            // after which it must be gone.
            rule.settle(4_000)
            seeNo("Translation failed")
            // Auto-advance is back on for the rest of the test. The failed translation must have
            // left no KEEP bar.
            rule.mainClock.autoAdvance = true
            seeNo("KEEP", exact = true)
            aiTools()
            tap("Translate")
            // Español succeeds where Deutsch did not, and its result is staged like the other
            // tools' results.
            tap("Español")
            staged()
            see("Translate", exact = true)
            // After RETRY the bar is still labelled Translate, so the retry runs the translation
            // again rather than another tool.
            tap("RETRY", exact = true)
            staged()
            see("Translate", exact = true)
            tap("KEEP", exact = true)
            back(screen)
        }
        // The editor writes "í" as an entity; the note reads as Spanish.
        assertEquals("Buenos días", htmlToPlain(saved(id).content).trim())
    }

    @Test
    fun textIsReadFromAPhotoInTheEditorAndFromASharedImage() {
        val photo = picture("Buy milk today")
        val id = note("Photo", "<p>From the board:</p>")
        open(id).use { screen ->
            aiTools()
            tap("Text from a photo")
            // Answers the image request the tool started, returning the PNG's file Uri as the
            // system picker would.
            screen.onActivity { activity ->
                val asked = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            staged()
            tap("KEEP", exact = true, wait = 1_500)
            back(screen)
        }
        // The note's content is the failure message, so a miss shows what was actually saved.
        assertTrue(saved(id).content, saved(id).content.contains("Buy milk today"))

        // Shared into the app: a note with the text, or "Picture" with an empty body.
        for ((image, title) in listOf(photo to null, picture("") to "Picture")) {
            // The ids present before the share, so the one new note can be told apart afterwards.
            val before = allNotes().map { it.id }.toSet()
            launch(
                Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
            ).use {
                // Polls the database for up to 20 s, since the shared image is read and the note
                // is made with no tap.
                waitFor(20_000) { allNotes().any { it.id !in before } }
                rule.settle()
            }
            // single fails if the share made no note, or more than one.
            val made = allNotes().single { it.id !in before }
            // The photo with text gives a note holding the read text. The blank picture gives a
            // note titled Picture whose content is empty once the regex strips every tag.
            if (title == null) assertTrue(made.content.contains("Buy milk today")) else {
                assertEquals(title, made.title)
                assertEquals("", made.content.replace(Regex("<[^>]*>"), "").trim())
            }
        }
    }

    @Test
    fun progressNotificationRunsForTheLengthOfARun() {
        installModel()
        val id = note("Long", "<p>Some words to shorten here.</p>")
        open(id).use {
            aiTools()
            tap("Make it shorter")
            staged()
        }
        val service = AiWorkService::class.java.name
        // nextStartedService pops one recorded start per call and returns null when none are left,
        // which ends the sequence. any then checks whether AiWorkService was among them; the stops
        // are checked the same way.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == service })
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == service })
    }

    @Test
    fun textToolsWorkWithoutAModel() {
        // Messy input for Tidy up: a "*" bullet with extra spaces, a lower-case start and a space
        // before a comma.
        val id = note("", "<p>*  buy   milk</p><p>call mum ,today</p>")
        open(id).use { screen ->
            aiTools()
            tap("Tidy up")
            rule.settle(1_500)
            // Tidy up must give "• Buy milk" and "Call mum, today"; the body text is the failure
            // message.
            body().text().let { assertTrue(it, it.contains("• Buy milk") && it.contains("Call mum, today")) }
            aiTools()
            // The suggested title is not fixed, so only its not being blank is checked below.
            tap("Suggest a title")
            back(screen)
        }
        assertTrue(saved(id).title, saved(id).title.isNotBlank())
        val list = note("Errands", "<p>milk, eggs, bread</p>")
        open(list).use { screen ->
            aiTools()
            tap("Make a list")
            back(screen)
        }
        // Make a list splits the comma-separated line into three checklist items, read back in
        // order through Checklist.items.
        assertEquals(listOf("milk", "eggs", "bread"), Checklist.items(saved(list).content).map { it.text })
    }
}

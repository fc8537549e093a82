/*
 * Draws a centered prompt card over a dimmed full-screen scrim, where the user types an
 * instruction and then runs it or cancels. The instruction text is owned by the caller: it arrives
 * as `instruction`, each edit goes back out through onInstructionChange, and onRun and onDismiss
 * decide what happens next. The only local state is the opening animation value, the focus
 * requester and the randomly picked placeholder example. Running is allowed only for a non-blank
 * instruction, and that check is made in two places: the keyboard Send action and the RUN pill.
 * The sheet is dismissed by tapping the scrim or CANCEL.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.ui.theme.LocalTextScale
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.parallax
import kotlin.collections.listOf
import kotlin.random.Random
import kotlin.text.isBlank

// Example instructions; one is shown as a placeholder in the empty field.
private val EXAMPLES = listOf(
    "Help me brainstorm a story about elves and kings",
    "Make this sound less formal",
    "Turn the second paragraph into bullet points",
    "Explain this like I am five",
    "Write three possible endings",
)

/**
 * Prompt overlay — type an instruction, then RUN.
 * @param onInstructionChange Update instruction string.
 * @param onRun Run the generation.
 * @param onDismiss Close the overlay.
 * @param startingFromNothing True if the note is empty; false if applied to existing note.
 */
@Composable
fun InstructSheet(
    instruction: String,
    onInstructionChange: (String) -> Unit,
    startingFromNothing: Boolean,
    onRun: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One value drives the scrim darkness, the card scale and the card alpha, so all three move
    // together, from 0 to 1 as the overlay opens.
    var shown by remember { mutableStateOf(false) }
    // The flag flips to true only after the first composition, so the spring animates from 0
    // instead of starting fully open. Nothing here sets it back to false.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio of 0.68 is below 1, so the spring overshoots. Values read from `appear`
    // briefly pass 1 before settling there.
    val appear by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.68f),
        label = "instructOpen",
    )
    // Both locals are read once per composition. The haptic bus serves the two buttons, and the
    // liquid theme supplies the cursor and RUN colors.
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current

    val focus = remember { FocusRequester() }
    // Picked once per open and shown as a placeholder while the field is blank.
    val example = remember { EXAMPLES[Random.nextInt(EXAMPLES.size)] }
    // The request runs in an effect, after the text field carrying focusRequester(focus) has been
    // composed. runCatching swallows a failed request, so the sheet stays open without focus
    // instead of crashing.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }

    // The scrim is clickable with no indication, so a tap outside the card dismisses silently.
    // imePadding shrinks the centered area so the card sits above the keyboard. At appear 0.5, for
    // example, the scrim is black at alpha 0.21.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            )
            .background(Color.Black.copy(alpha = appear * 0.42f))
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // graphicsLayer comes first, so the scale and fade apply to everything drawn after it,
        // including the clip, the background and the border.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .graphicsLayer {
                    // The scale runs from 0.92 up to 1: appear 0 gives 0.92, 0.5 gives 0.96 and 1
                    // gives 1.0.
                    val s = 0.92f + 0.08f * appear
                    scaleX = s
                    scaleY = s
                    this.alpha = appear
                }
                .parallax(1.5f)
                .clip(RoundedCornerShape(30.dp))
                // A tap on the card itself stays here instead of reaching the scrim.
                .pointerInput(Unit) { detectTapGestures { } }
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.97f))
                .border(
                    1.dp,
                    Brush.linearGradient(listOf(
                        Color.White.copy(alpha = 0.16f),
                        Color.White.copy(alpha = 0.04f),
                        Color.White.copy(alpha = 0.10f),
                    )),
                    RoundedCornerShape(30.dp),
                ),
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(
                    "PROMPT",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(4.dp))
                // The subtitle changes with startingFromNothing, telling the user whether output
                // fills an empty note or acts on the existing one.
                Text(
                    if (startingFromNothing) "The note is empty — whatever it writes goes in"
                    else "Applied to this note · nothing leaves this phone",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(14.dp))
                // The field is fully controlled. It shows whatever `instruction` the caller passes
                // back, so a keystroke appears only once the caller feeds the new value in. Font
                // size is the bodyMedium size times LocalTextScale; for example, 14sp at scale 1.2
                // gives 16.8sp.
                BasicTextField(
                    value = instruction,
                    onValueChange = onInstructionChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize * LocalTextScale.current,
                    ),
                    cursorBrush = SolidColor(liquid.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = { if (instruction.isNotBlank()) onRun() },
                    ),
                    decorationBox = { inner ->
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The example is drawn beneath the real field in the same Box and
                            // vanishes once the text has a non-whitespace character. Input of only
                            // spaces still counts as blank, so the example stays and running stays
                            // disabled.
                            if (instruction.isBlank()) {
                                Text(
                                    example,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // The inner field is placed after the placeholder, so the typed text
                            // and cursor draw on top of it.
                            inner()
                        }
                    },
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // CANCEL calls the same onDismiss as the scrim, but adds a tap haptic first.
                    Text(
                        "CANCEL",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .clickable {
                                haptics.tap()
                                onDismiss()
                            }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    )
                    // The weighted spacer takes the leftover width, pushing CANCEL to the left
                    // edge and RUN to the right.
                    Spacer(Modifier.weight(1f))
                    // Recomputed on every recomposition from the current instruction. It sets
                    // RUN's text color, its background and whether it accepts clicks, so a
                    // disabled RUN looks muted and ignores taps.
                    val canRun = instruction.isNotBlank()
                    Text(
                        "RUN",
                        color = if (canRun) liquid.onAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (canRun) liquid.accent else MaterialTheme.colorScheme.surfaceVariant
                            )
                            .clickable(enabled = canRun) {
                                // RUN uses a stronger haptic than CANCEL. It calls only onRun and
                                // never onDismiss, so closing the sheet after a run is left to the
                                // caller.
                                haptics.medium()
                                onRun()
                            }
                            .padding(horizontal = 20.dp, vertical = 9.dp),
                    )
                }
            }
        }
    }
}

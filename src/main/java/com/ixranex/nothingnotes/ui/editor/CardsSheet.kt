/*
 * Shows question-and-answer recall cards one at a time in a panel over a dimmed backdrop. One
 * opening spring drives the scrim darkness and the panel's scale and fade, and tapping the
 * backdrop or Close calls onDismiss. Tapping the card toggles showAnswer, which animates a Y
 * rotation toward 180 degrees, and the text switches from question to answer once that rotation
 * passes 90. Prev and Next move a position through the list and turn the card back to its question
 * side. The position and the flip state start over whenever a different cards list is passed in.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ai.NoteQuestions
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.parallax

/** Recall cards that flip with a 3D spin. */
@Composable
fun CardsSheet(cards: List<NoteQuestions.Card>, onDismiss: () -> Unit) {
    // Springs from 0 to 1 as the sheet opens: at 1 the scrim alpha is 0.42 * 1 and the panel scale
    // is 0.92 + 0.08 * 1 = 1.0; a lower value dims the scrim and shrinks the panel toward 0.92.
    var shown by remember { mutableStateOf(false) }
    // Setting shown only after the first composition makes appear animate up from 0 rather than
    // start at 1.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio below 1 lets appear overshoot 1 before it settles, so the panel briefly
    // grows past full size.
    val appear by animateFloatAsState(if (shown) 1f else 0f, spring(dampingRatio = 0.68f), label = "cardsOpen")
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    // Keyed on cards, so a new list starts at its first card with the question showing, while
    // recompositions with the same list keep the current position.
    var index by remember(cards) { mutableIntStateOf(0) }
    var showAnswer by remember(cards) { mutableStateOf(false) }
    // flip passes through every value between 0 and 180 over 320 ms, and both the rotation and the
    // choice of face below read it.
    val flip by animateFloatAsState(if (showAnswer) 180f else 0f, tween(320), label = "flip")
    // Null for an empty list, since index 0 has no element, and null hides the card face below.
    val card = cards.getOrNull(index)
    Box(
        modifier = Modifier.fillMaxSize()
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onDismiss)
            .background(Color.Black.copy(alpha = 0.42f * appear)),
        contentAlignment = Alignment.Center,
    ) {
        // scaleY copies the scaleX set just before it, so the panel always scales evenly.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .graphicsLayer { scaleX = 0.92f + 0.08f * appear; scaleY = scaleX; alpha = appear }
                .parallax(1.5f)
                .clip(RoundedCornerShape(30.dp))
                // A tap on the panel itself stays here instead of reaching the backdrop.
                .pointerInput(Unit) { detectTapGestures { } }
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.97f))
                .border(
                    1.dp,
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0.04f), Color.White.copy(alpha = 0.10f)),
                    ),
                    RoundedCornerShape(30.dp),
                ),
        ) {
            Column(Modifier.padding(20.dp)) {
                // index counts from zero, so the label adds one: with 5 cards, the first reads
                // CARD 1 OF 5.
                Text(
                    if (cards.isEmpty()) "NO CARDS" else "CARD ${index + 1} OF ${cards.size}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    when {
                        // Emptiness is checked first, so an empty list never shows a tap hint.
                        cards.isEmpty() -> "There was not enough in this note to ask about"
                        // The hint follows showAnswer, which changes at once on a tap while flip
                        // is still turning.
                        showAnswer -> "Tap to see the question"
                        else -> "Tap to see the answer"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (card != null) {
                    Spacer(Modifier.height(16.dp))
                    // Only what follows graphicsLayer, the padding and the text, is rotated; the
                    // clip, background and click area set before it stay flat.
                    Box(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { haptics.tap(); showAnswer = !showAnswer }
                            .graphicsLayer {
                                rotationY = flip
                                // cameraDistance is measured in pixels, so scaling it by density
                                // keeps the perspective depth alike across screen densities.
                                cameraDistance = 14f * density
                            }
                            .padding(18.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Past 90 degrees the back faces the viewer, so the answer replaces the
                        // question at the edge-on point: at 120 the answer shows in the accent
                        // color, and at 60 the question shows.
                        Text(
                            if (flip > 90f) card.answer else card.question,
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (flip > 90f) liquid.accent else MaterialTheme.colorScheme.onBackground,
                            // Counter-rotate past the halfway point so the back face does not read mirrored.
                            modifier = Modifier.graphicsLayer { rotationY = if (flip > 90f) 180f else 0f },
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Close uses the same onDismiss as a tap on the backdrop.
                    TextButton(
                        onClick = onDismiss,
                        content = {
                            Text(
                                "Close",
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onBackground,
                            )
                        },
                    )
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Enabled only when index is above 0, so this button never moves index
                        // below 0. Clearing showAnswer turns the flip back toward 0, so the new
                        // card settles with its question showing.
                        TextButton(
                            onClick = { haptics.tick(); showAnswer = false; index -= 1 },
                            enabled = index > 0,
                            content = {
                                Text(
                                    "Prev",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.onBackground,
                                )
                            },
                        )
                        // Enabled only while index is below lastIndex. An empty list has lastIndex
                        // -1 and a single card has lastIndex 0, so in both cases Next and Prev are
                        // disabled and index stays 0.
                        TextButton(
                            onClick = { haptics.tick(); showAnswer = false; index += 1 },
                            enabled = index < cards.lastIndex,
                            content = {
                                Text(
                                    "Next",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.onBackground,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Draws a glass card offering to move the lists out of a note, with a spring entrance and two
 * tappable actions. One local flag, set true after the first composition, drives a spring-animated
 * factor that scales the leading dots. Each action fires a haptic from the ambient haptic bus and
 * then calls the caller's callback, so the card changes nothing itself and the caller decides what
 * happens.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp

import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus

/**
 * Offer card shown when a note contains lists: the user can dismiss it
 * with "NOT NOW" or move the lists out of the note with "MOVE".
 */
@Composable
fun OrbOffer(
    listCount: Int,
    itemCount: Int,
    onApprove: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    // Springs from 0 to 1 as the card first shows.
    var shown by remember { mutableStateOf(false) }
    // The flag starts false and is set inside an effect so the first frame targets 0 and the
    // spring has a change to animate. The Unit key runs the effect once per entry into
    // composition, so recompositions don't restart it.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio below 1 lets the value overshoot 1 a little before settling, so the dots
    // briefly grow past full size.
    val appear by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = spring(
            dampingRatio = 0.7f,
        ),
        label = "orbOffer",
    )

    GlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(20.dp),
        fillAlpha = 0.62f,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One dot per list, up to three, scaled in by the appear animation.
            Row(verticalAlignment = Alignment.Top) {
                // minOf caps the dots at three, and a listCount of zero or less draws none. For
                // example, listCount 5 draws dots of 14, 15 and 16 dp once appear reaches 1.
                for (i in 0 until minOf(listCount, 3)) {
                    // Size is (14 + i) dp times appear, so at appear 0.5 the first dot is 7 dp.
                    // The colour index wraps with a modulo over ORB_COLOURS.size.
                    Box(
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size((14 + i).dp * appear)
                            .clip(CircleShape)
                            .background(ORB_COLOURS[i % ORB_COLOURS.size])
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover width, so both action labels keep
            // their natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                // Only exactly 1 takes the singular wording, so 0 reads "There are 0 lists in this
                // note".
                Text(
                    text = if (listCount == 1) "There's a list in this note"
                    else "There are $listCount lists in this note",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = "$itemCount items · move them out so the writing stays clean",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Clipping before clickable keeps the ripple pill-shaped. The padding comes after
            // clickable, so it widens the tappable area inside that clip.
            Text(
                text = "NOT NOW",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { haptics.tap(); onDismiss() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
            // The label is plural only when listCount is above 1. This action fires haptics.medium
            // rather than tap.
            Text(
                text = if (listCount > 1) "MOVE ALL" else "MOVE",
                style = MaterialTheme.typography.labelLarge,
                color = liquid.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { haptics.medium(); onApprove() }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/*
 * Shows a glass pill with the pending action's description and an UNDO button, sliding and fading
 * in whenever an action is present. A keyed effect counts down and then reports expiry, while
 * tapping UNDO plays a haptic and hands the shown action back through onUndo. The caller owns the
 * action state: the bar hides only once action becomes null, and passing a different action
 * restarts the countdown.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus

import kotlinx.coroutines.delay

/**
 * A floating, auto-dismissing "undo" bar. It appears for a few seconds and
 * either undoes the action or expires, styled as a glass pill.
 */
@Composable
fun UndoBar(
    action: UndoableAction?,
    onExpire: () -> Unit,
    onUndo: (UndoableAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the action's identity — a new action restarts the timer. After
    // the window elapses (and nothing was undone) onExpire is called.
    LaunchedEffect(action) {
        // With a null action the effect does nothing, so no expiry is reported while the bar is
        // hidden.
        if (action != null) {
            // If action changes or the bar leaves composition during these six seconds, the
            // coroutine is cancelled and onExpire is not called for the old action.
            delay(6_000L)
            onExpire()
        }
    }

    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current

    // Offsets of it / 2 make the bar rise from half its own height below its resting place and
    // sink back the same way; exit runs shorter, 120 and 160 ms against 160 and 200 ms on enter.
    AnimatedVisibility(
        visible = action != null,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(160)) +
            slideInVertically(animationSpec = tween(200), initialOffsetY = remember { { it / 2 } }),
        exit = fadeOut(animationSpec = tween(120)) +
            slideOutVertically(animationSpec = tween(160), targetOffsetY = remember { { it / 2 } }),
    ) {
        // The local val gives a non-null action for the text and click handler, and nothing is
        // drawn when action is null.
        val current = action ?: return@AnimatedVisibility
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(50),
            fillAlpha = 0.72f,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            ) {
                // Weight 1f gives the description all width left over, keeping UNDO at the row's
                // end.
                Text(
                    text = current.description,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // The handler passes the captured current action, the one on screen, to onUndo
                // right after the medium haptic.
                Text(
                    text = "UNDO",
                    style = MaterialTheme.typography.labelLarge,
                    color = liquid.accent,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { haptics.medium(); onUndo(current) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}

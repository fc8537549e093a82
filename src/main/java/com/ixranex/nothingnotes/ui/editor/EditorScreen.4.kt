/*
 * Holds two private editor composables: a host that slides the formatting toolbar in and out at
 * the bottom end of an enclosing Box, and a clickable capsule showing a folder name. The host
 * keeps no state of its own and passes every drawing, colour and AI callback unchanged to
 * FormattingToolbar. It must be called inside a BoxScope, because it aligns itself through that
 * scope.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ui.components.PrimaryAction
import com.ixranex.nothingnotes.util.DrawingTool
import com.ixranex.nothingnotes.util.parallax
import java.util.Locale

/**
 * The BoxScope receiver is what makes Modifier.align available, so callers must place this
 * directly inside a Box.
 */
@Composable
private fun BoxScope.EditorToolbarHost(
    visible: Boolean,
    state: RichTextState,
    drawingEnabled: Boolean,
    drawingTool: DrawingTool,
    onDrawingToolChange: (DrawingTool) -> Unit,
    onUndoStroke: () -> Unit,
    onPickColour: () -> Unit,
    hasDrawing: Boolean,
    onToggleDrawing: () -> Unit,
    onClearDrawing: () -> Unit,
    onAiClick: () -> Unit,
) {
    // The fade finishes before the slide in both directions, and exit runs shorter than entry
    // (90/120 ms against 140/180 ms). The lambda `it / 2` starts the slide half the toolbar's own
    // height away: a 56 dp toolbar moves in from 28 dp below.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.BottomEnd),
        enter =
            fadeIn(animationSpec = tween(140)) +
                slideInVertically(animationSpec = tween(180)) { it / 2 },
        exit =
            fadeOut(animationSpec = tween(90)) +
                slideOutVertically(animationSpec = tween(120)) { it / 2 },
    ) {
        // Padding comes after parallax in the chain, so the edge inset is applied inside whatever
        // parallax does.
        FormattingToolbar(
            state = state,
            drawingEnabled = drawingEnabled,
            drawingTool = drawingTool,
            onDrawingToolChange = onDrawingToolChange,
            onUndoStroke = onUndoStroke,
            onPickColour = onPickColour,
            hasDrawing = hasDrawing,
            onToggleDrawing = onToggleDrawing,
            onClearDrawing = onClearDrawing,
            onAiClick = onAiClick,
            modifier = Modifier.parallax(1f).padding(PrimaryAction.edgePadding),
        )
    }
}



/**
 * RoundedCornerShape(50) means 50 percent corners, so both the pill and its dot get fully rounded
 * ends.
 */
@Composable
private fun FolderPill(
    name: String,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the touch area and the fill cover the whole
    // capsule, padding included. The width is capped at 132 dp.
    Row(
        modifier =
            Modifier
                .widthIn(max = 132.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(50))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A 6 dp square with fully rounded corners draws as a circle.
        Box(
            modifier =
                Modifier
                    .size(6.dp)
                    .background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(50)),
        )
        Spacer(modifier = Modifier.size(6.dp))
        // Locale.ROOT keeps uppercasing the same on every device locale. After 24 dp of horizontal
        // padding and a 12 dp dot plus gap, about 96 dp remains for the text before it ellipsizes.
        Text(
            text = name.uppercase(Locale.ROOT),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.ui.components.PrimaryAction
import com.ixranex.nothingnotes.util.DrawingStroke
import com.ixranex.nothingnotes.util.DrawingTool
import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * The editor's tools along the bottom of the editor box: checklist view, link a note and the AI
 * wheel at the start; at the end the [FormattingToolbar] orb ([EditorToolbarHost]) with its pens,
 * hidden in checklist view. Buttons that stand for a gesture action run it through [onAction].
 */
@Composable
internal fun BoxScope.EditorToolbar(
    state: RichTextState,
    checklistMode: Boolean,
    drawingEnabled: Boolean,
    onDrawingEnabled: (Boolean) -> Unit,
    drawingTool: DrawingTool,
    onDrawingTool: (DrawingTool) -> Unit,
    strokes: MutableState<List<DrawingStroke>>,
    onPickColour: () -> Unit,
    onAction: (GestureAction) -> Unit,
    onLinkNote: () -> Unit,
    onWheel: () -> Unit,
    onAiTools: () -> Unit,
) {
    Row(Modifier.align(Alignment.BottomStart).padding(PrimaryAction.edgePadding)) {
        IconButton(onClick = { onAction(GestureAction.CHECKLIST_MODE) }) {
            Icon(
                if (checklistMode) Icons.Outlined.Notes else Icons.Outlined.CheckBox,
                if (checklistMode) "Text view" else "Checklist view",
            )
        }
        IconButton(onClick = onLinkNote) { Icon(Icons.Outlined.Link, "Link a note") }
        IconButton(onClick = onWheel) { Icon(Icons.Outlined.AutoAwesome, "AI wheel") }
    }
    EditorToolbarHost(
        visible = !checklistMode,
        state = state,
        drawingEnabled = drawingEnabled,
        drawingTool = drawingTool,
        onDrawingToolChange = onDrawingTool,
        // Undo takes back the last stroke; clear drops them all.
        onUndoStroke = { strokes.value = strokes.value.dropLast(1) },
        onPickColour = onPickColour,
        hasDrawing = strokes.value.isNotEmpty(),
        onToggleDrawing = { onDrawingEnabled(!drawingEnabled) },
        onClearDrawing = { strokes.value = emptyList() },
        onAiClick = onAiTools,
    )
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Folder
import kotlinx.coroutines.launch

/**
 * The editor's top bar: back (which saves), undo and redo, pin, focus and typewriter modes and the
 * overflow menu ([menu], usually [EditorMenuItems]) on one row; the title and the folder pill below.
 */
@Composable
internal fun EditorTopBar(
    state: State<EditorUiState>,
    onTitle: (String) -> Unit,
    folder: Folder?,
    onBack: () -> Unit,
    onFolder: () -> Unit,
    onPin: () -> Unit,
    history: UndoHistory,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    focusMode: MutableState<Boolean>,
    typewriterMode: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    menu: @Composable ColumnScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The pin icon swells briefly each time it is tapped.
    val pinPulse = remember { Animatable(1f) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
        Box(Modifier.weight(1f))
        IconButton(onClick = onUndo, enabled = history.canUndo) { Icon(Icons.AutoMirrored.Outlined.Undo, "Undo") }
        IconButton(onClick = onRedo, enabled = history.canRedo) { RedoIcon(history) }
        IconButton(onClick = {
            onPin()
            scope.launch {
                pinPulse.animateTo(1.25f)
                pinPulse.animateTo(1f)
            }
        }) { PinIcon(state, pinPulse) }
        IconButton(onClick = { focusMode.value = !focusMode.value }) { FocusModeIcon(focusMode) }
        IconButton(onClick = { typewriterMode.value = !typewriterMode.value }) { TypewriterModeIcon(typewriterMode) }
        Box {
            IconButton(onClick = { menuExpanded.value = true }) { Icon(Icons.Outlined.MoreVert, "More") }
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }, content = menu)
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The placeholder is drawn under the empty field.
        Box(Modifier.weight(1f)) {
            if (state.value.title.isEmpty()) {
                Text("Title", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            BasicTextField(
                value = state.value.title,
                onValueChange = onTitle,
                singleLine = true,
                textStyle = MaterialTheme.typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onBackground),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        FolderPill(folder?.name ?: "No folder", onFolder)
    }
}

/*
 * Draws the redo icon, dimmed to onSurfaceVariant when the undo history has nothing to redo and
 * onBackground otherwise.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun RedoIcon(history: UndoHistory) {
    // Only the tint changes; this icon takes no click handling itself.
    Icon(
        Icons.AutoMirrored.Outlined.Redo,
        "Redo",
        tint = (
            if (history.canRedo)
                MaterialTheme.colorScheme.onBackground
            else
                MaterialTheme.colorScheme.onSurfaceVariant
            ),
    )
}

/*
 * Draws the focus-mode icon, secondary-tinted while the flag is on and onBackground-tinted while
 * off.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FocusModeIcon(focusMode: MutableState<Boolean>) {
    // Reading focusMode.value here makes the icon recompose whenever the shared flag changes.
    Icon(
        Icons.Outlined.CenterFocusStrong,
        "Focus mode",
        tint = (
            if (focusMode.value)
                MaterialTheme.colorScheme.secondary
            else
                MaterialTheme.colorScheme.onBackground
            ),
    )
}

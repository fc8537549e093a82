/*
 * Draws the typewriter-mode icon, secondary-tinted while the mode flag is on and
 * onBackground-tinted while off.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TypewriterModeIcon(typewriterMode: MutableState<Boolean>) {
    // Reading typewriterMode.value here makes the icon recompose whenever the shared flag changes.
    Icon(
        Icons.Outlined.Keyboard,
        "Typewriter mode",
        tint = (
            if (typewriterMode.value)
                MaterialTheme.colorScheme.secondary
            else
                MaterialTheme.colorScheme.onBackground
            ),
    )
}

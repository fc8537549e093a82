/*
 * Draws the pin toggle, scaled by pinPulse: a filled, secondary-tinted pin when the note is pinned
 * and an outlined, onBackground-tinted one when not.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale

@Composable
internal fun PinIcon(
    state: State<EditorUiState>,
    pinPulse: Animatable<Float, AnimationVector1D>,
) {
    // Reading state.value and pinPulse.value here redraws the icon when the pinned flag flips and
    // while the pulse animates; a pulse value of 1 means normal size.
    Icon(
        if (state.value.pinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
        "Pin",
        modifier = Modifier.scale(pinPulse.value),
        tint = (
            if (state.value.pinned)
                MaterialTheme.colorScheme.secondary
            else
                MaterialTheme.colorScheme.onBackground
            ),
    )
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Plays the change from [before] to [after] over the editor ([EditOverlay] in [Mode.Reveal]),
 * hiding the text beneath, then calls [onDone]. A tap ends it at once.
 */
@Composable
internal fun RevealOverlay(before: String, after: String, onDone: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .clickable(onClick = onDone)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        EditOverlay(
            Mode.Reveal(before, after),
            MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onBackground),
            onDone,
        )
    }
}

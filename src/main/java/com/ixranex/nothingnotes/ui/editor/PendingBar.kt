package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.util.LocalHapticBus

/**
 * A staged result waiting for the user: its label, KEEP (puts it into the note) and RETRY (runs
 * the same action again).
 */
@Composable
internal fun PendingBar(result: PendingResult, onKeep: () -> Unit, onRetry: () -> Unit) {
    val haptics = LocalHapticBus.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            result.label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        TextButton(onClick = { haptics.tap(); onRetry() }) { Text("RETRY") }
        TextButton(onClick = { haptics.medium(); onKeep() }) { Text("KEEP") }
    }
}

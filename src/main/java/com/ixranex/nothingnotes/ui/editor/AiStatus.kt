package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ai.LocalLlm
import com.ixranex.nothingnotes.util.htmlToPlain

/**
 * The line under the editor: the status or error text [busy] when there is one, and the note's
 * [EditorStats], with the model's phase and the seconds against the estimate while [working].
 */
@Composable
internal fun AiStatus(
    html: String,
    busy: String?,
    working: Boolean,
    phase: LocalLlm.Phase,
    elapsed: Int?,
    estimate: Int?,
) {
    val plain = remember(html) { htmlToPlain(html) }
    val phaseLabel = when {
        !working -> ""
        phase == LocalLlm.Phase.LOADING -> "loading"
        phase == LocalLlm.Phase.THINKING -> "thinking"
        else -> "working"
    }
    Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
        if (busy != null) {
            Text(busy, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
        }
        EditorStats(plain, phaseLabel, elapsed, estimate)
    }
}

/*
 * Shows a full-height bottom sheet for asking a question about the note. The caller owns every
 * value: the question, answer, progress and busy flag come in as parameters, and edits, the ask
 * tap and dismissal go back out through callbacks. While busy, the field and button are disabled
 * and reading progress is shown. Afterwards the answer appears, with a caption when only part of
 * the note was used.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Ask this note: a question field and ASK; while [busy], the passages read so far ([progress] as
 * done of total); then the [answer], marked when it is [partial] (only part of a long note read).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AskSheet(
    question: String,
    onQuestion: (String) -> Unit,
    answer: String?,
    partial: Boolean,
    progress: Pair<Int, Int>?,
    busy: Boolean,
    onAsk: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open fully instead of stopping at a half-height
    // state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Text("ASK THIS NOTE", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = question,
                onValueChange = onQuestion,
                label = { Text("Question") },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // The button is enabled only when no ask is running and the question holds
            // non-whitespace text, so a blank ask or a second ask during a run cannot start.
            Button(onClick = onAsk, enabled = !busy && question.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "READING…" else "ASK")
            }
            if (busy) {
                Spacer(Modifier.height(12.dp))
                // A null progress falls back to 0 of 0, which shows the indeterminate bar below.
                val (done, total) = progress ?: (0 to 0)
                // Checking total > 0 keeps the division from running on zero. For example, 3 of 8
                // fills the bar to 0.375.
                if (total > 0) {
                    LinearProgressIndicator(progress = { done / total.toFloat() }, modifier = Modifier.fillMaxWidth())
                    Text("Reading part $done of $total", style = MaterialTheme.typography.labelSmall)
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // The answer is shown whenever it is non-null, whether or not busy is set.
            if (answer != null) {
                Spacer(Modifier.height(16.dp))
                Text(answer, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                // The caption is shown only together with an answer, so partial has no effect
                // while the answer is null.
                if (partial) {
                    Text(
                        "From the parts of the note that matched best",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

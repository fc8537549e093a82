package com.ixranex.nothingnotes.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Which step of the picker is showing. */
private enum class Stage { PRESETS, DATE, TIME }

/**
 * Picks when to be reminded: the note's [existing] reminders (each removable), a few presets, or
 * a date and then a time of your own. [onPick] gets the moment as epoch millis; [onClearAll],
 * when given, removes every reminder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhenPicker(
    existing: List<Long>,
    onPick: (Long) -> Unit,
    onRemove: (Long) -> Unit,
    onClearAll: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    var stage by remember { mutableStateOf(Stage.PRESETS) }
    val zone = ZoneId.systemDefault()
    val dateState = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
    val timeState = rememberTimePickerState(initialHour = 9, initialMinute = 0)
    fun millis(at: LocalDateTime) = at.atZone(zone).toInstant().toEpochMilli()
    when (stage) {
        Stage.PRESETS -> {
            val now = LocalDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES)
            val morning = LocalTime.of(9, 0)
            val presets = listOf(
                "In an hour" to now.plusHours(1),
                "Tomorrow, 9 AM" to now.toLocalDate().plusDays(1).atTime(morning),
                "In a week, 9 AM" to now.toLocalDate().plusWeeks(1).atTime(morning),
            )
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("Remind me") },
                text = {
                    Column {
                        existing.forEach { at ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    Instant.ofEpochMilli(at).atZone(zone).format(FORMAT),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                TextButton(onClick = { onRemove(at) }) { Text("Remove") }
                            }
                        }
                        presets.forEach { (label, at) ->
                            TextButton(onClick = { onPick(millis(at)) }) { Text(label) }
                        }
                        TextButton(onClick = { stage = Stage.DATE }) { Text("Pick a date and time…") }
                    }
                },
                confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
                dismissButton = onClearAll?.let { clear -> { TextButton(onClick = clear) { Text("Clear all") } } },
            )
        }
        Stage.DATE -> DatePickerDialog(
            onDismissRequest = { stage = Stage.PRESETS },
            confirmButton = {
                TextButton(onClick = { stage = Stage.TIME }, enabled = dateState.selectedDateMillis != null) { Text("Next") }
            },
            dismissButton = { TextButton(onClick = { stage = Stage.PRESETS }) { Text("Back") } },
        ) { DatePicker(dateState) }
        Stage.TIME -> AlertDialog(
            onDismissRequest = { stage = Stage.DATE },
            text = { TimePicker(timeState) },
            confirmButton = {
                TextButton(onClick = {
                    // The date picker reports the chosen day as midnight UTC.
                    val day = Instant.ofEpochMilli(dateState.selectedDateMillis ?: return@TextButton)
                        .atZone(ZoneOffset.UTC).toLocalDate()
                    onPick(millis(day.atTime(timeState.hour, timeState.minute)))
                }) { Text("Set") }
            },
            dismissButton = { TextButton(onClick = { stage = Stage.DATE }) { Text("Back") } },
        )
    }
}

private val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a")

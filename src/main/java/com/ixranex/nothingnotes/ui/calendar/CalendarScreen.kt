package com.ixranex.nothingnotes.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.ui.components.ListScreen
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Notes by the day they were written (local time), newest day first; a tap opens the note.
 */
@Composable
fun CalendarScreen(
    onBack: () -> Unit,
    onOpenNote: (Long) -> Unit,
    vm: CalendarViewModel = viewModel(),
) {
    val notes by vm.notes.collectAsState()
    val days = remember(notes) {
        val zone = ZoneId.systemDefault()
        notes.groupBy { Instant.ofEpochMilli(it.createdAt).atZone(zone).toLocalDate() }
            .toSortedMap(compareByDescending { it })
    }
    val dayFormat = remember { DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy") }
    ListScreen(
        title = "CALENDAR",
        emptyText = "NO NOTES YET",
        empty = days.isEmpty(),
        onBack = onBack,
    ) {
        days.forEach { (day, dayNotes) ->
            item(key = day.toString()) {
                Text(
                    day.format(dayFormat).uppercase(),
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            items(dayNotes, key = { it.id }) { note ->
                Text(
                    note.title.ifBlank { "Untitled" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenNote(note.id) }
                        .padding(vertical = 10.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
    }
}

/*
 * Lays out the upcoming plan items as rows, each pairing a date label with an ItemRow that
 * forwards toggles to onToggleItem. Clicks on items are not handled here; they go straight to the
 * caller's callback.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixranex.nothingnotes.data.PlanItem

import java.time.LocalDate

// Expanded body of a plan card: shows at most 20 upcoming items, then a count of the rest.
@Composable
internal fun AnimatedVisibilityScope.PlanCardContent(
    upcoming: List<PlanItem>,
    onToggleItem: (PlanItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(12.dp))
        // An empty list shows a finished message instead of rows, so a plan with nothing left
        // still has a body.
        if (upcoming.isEmpty()) {
            Text("This plan is finished", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            upcoming.take(20).forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The epoch day becomes a LocalDate formatted with DATE_FMT; the fixed 86dp
                    // width keeps the date column lined up across rows whatever the text length.
                    Text(LocalDate.ofEpochDay(item.epochDay).format(DATE_FMT), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(86.dp))
                    // weight(1f) gives the item row all the width left after the date column.
                    Box(Modifier.weight(1f)) { ItemRow(item, onToggleItem) }
                }
            }
            // Example: 27 upcoming items render 20 rows and then "+7 more"; with exactly 20 items
            // no count is shown.
            if (upcoming.size > 20) {
                Text("+${upcoming.size - 20} more", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

/*
 * Fills the parsed-plan review card with a summary of what was read from a note. It takes the
 * block data from the ParsedPlan and only the note title from the setup state. The layout is one
 * padded column: a caption, a totals line, then one row per block made of a dot, the block's label
 * and its topic count.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixranex.nothingnotes.planner.ParsedPlan
import com.ixranex.nothingnotes.ui.theme.LiquidPalette

/** Contents of the parsed-plan review card: a heading, block/topic totals, and
 * a bullet-per-block breakdown.
 *
 * Lists every block, with its topic count, under a line giving the source note and the totals.
 */
@Composable
internal fun BoxScope.PlanSetupGlassContent(
    parsed: ParsedPlan,
    state: State<SetupState>,
    palette: LiquidPalette,
) {
    Column(Modifier.padding(16.dp)) {
        // Reading state.value here rather than in the caller means a changed note title
        // recomposes only the card.
        Label("Parsed from “${state.value.noteTitle}”")
        Spacer(Modifier.height(8.dp))
        // The topic total comes from parsed.itemCount as given, not from a sum of block.items
        // computed here; with three blocks the line reads like "3 blocks · n topics".
        Text(
            "${parsed.blocks.size} blocks · ${parsed.itemCount} topics",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(10.dp))
        // Rows keep the order of parsed.blocks; an empty list leaves only the caption and a "0
        // blocks" totals line.
        for (block in parsed.blocks) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 6dp box, clipped to a circle and filled with the palette accent, serves as the
                // bullet.
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(palette.accent),
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the label whatever width is left after the dot, spacer and
                // count are measured, so the count stays at the row's right edge; long labels are
                // cut to one line with an ellipsis rather than pushing the count off.
                Text(
                    block.label.uppercase(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    block.items.size.toString(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.theme.LiquidPalette
import com.ixranex.nothingnotes.util.HapticBus

/**
 * Glass pill content for linking an existing note: a small link icon tinted
 * with the accent colour, followed by the note title. Tapping it links the
 * chosen note.
 */
@Composable
fun BoxScope.ExistingLinkContent(
    haptics: HapticBus,
    onPick: (String) -> Unit,
    note: Note,
    liquid: LiquidPalette,
) {
    // clickable sits before padding, so the padded area is tappable too. The haptic tap fires
    // before onPick, which receives the note's title, as links are written by title.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable { haptics.tap(); onPick(note.title) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // No content description, because the title text beside it already names the target.
        Icon(
            Icons.Outlined.Link, contentDescription = null,
            tint = liquid.accent, modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(8.dp))
        // One line with ellipsis, so a long title is cut off instead of making the pill taller.
        Text(
            note.title,
            // Labels use the theme's onSurface rather than the palette's text colour.
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/*
 * Renders a pill row in a lazy list that offers to create a link from the text typed in a
 * LinkDraft. The label and the click handler each trim the query separately, so the shown text and
 * the string passed to onPick match. A tap fires the haptic tap first, then calls onPick.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.util.HapticBus

/**
 * Row that turns a free-typed query into a new linked note. A plain glass
 * pill tinted with onSurfaceVariant rather than the accent.
 */
@Composable
fun LazyItemScope.CreateLinkItem(
    current: LinkDraft,
    haptics: HapticBus,
    onPick: (String) -> Unit,
) {
    // RoundedCornerShape(50) means 50 percent corners, so both ends are full half-circles.
    GlassSurface(shape = RoundedCornerShape(50), fillAlpha = 0.72f) {
        // clickable comes before padding, so the padded margin also responds to taps.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clickable { haptics.tap(); onPick(current.query.trim()) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The icon has no content description, so the label carries the meaning.
            Icon(
                Icons.Outlined.Add, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(8.dp))
            // A query of "  ideas " shows as Link "ideas", with the quotes.
            Text(
                "Link \"${current.query.trim()}\"",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

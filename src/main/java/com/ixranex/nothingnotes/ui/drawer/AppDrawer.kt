/*
 * Renders the app's navigation drawer as a fixed-width, 304 dp, frosted panel with a title, a
 * column of destination rows and an About row pinned to the bottom. AppDrawer takes its colours
 * from LocalLiquid, draws the panel, and wires each row to close the drawer before calling the
 * row's own callback. DrawerItem draws one full-width clickable row with a tinted icon and an
 * uppercased label. The planner, calendar, graph and today callbacks default to no-ops, so callers
 * may omit them and those rows then only close the drawer.
 */
package com.ixranex.nothingnotes.ui.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.ixranex.nothingnotes.ui.components.DotHeader
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.parallax

@Composable
fun AppDrawer(
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFolders: () -> Unit,
    onOpenPrivate: () -> Unit,
    onOpenPlanner: () -> Unit = {},
    onOpenCalendar: () -> Unit = {},
    onOpenGraph: () -> Unit = {},
    onOpenToday: () -> Unit = {},
) {
    // Reading the composition local here means the panel recomposes with new colours whenever the
    // provided liquid theme changes.
    val liquid = LocalLiquid.current
    // Only the start-side corners are rounded and the end corners stay square. The same shape
    // feeds clip, both backgrounds and the border, so all of them follow one outline. The
    // gradient's endY of 80 is in pixels, not dp, so the highlight band is shorter on denser
    // screens.
    val panelShape = RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp)

    // Frosted-glass side sheet: a translucent glass tint with a top gradient
    // pulled from the highlight, and a hairline rim. The content parallaxes
    // (see parallax()).
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(304.dp)
            .clip(panelShape)
            .background(liquid.glassTint.copy(alpha = 0.94f), panelShape)
            .background(
                Brush.verticalGradient(
                    listOf(liquid.glassHighlight, Color.Transparent),
                    startY = 0f,
                    endY = 80f,
                ),
                panelShape,
            )
            .border(1.dp, liquid.glassBorder, panelShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // System-bar padding is applied inside the Box, so the glass background still reaches
        // under the bars while the rows stay clear of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .parallax(0.35f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DotHeader("Nothing Notes")
            Spacer(Modifier.height(12.dp))
            // Every row calls onClose first and its destination second, so the drawer is already
            // closing when navigation starts.
            DrawerItem(Icons.AutoMirrored.Outlined.EventNote, "Planner") { onClose(); onOpenPlanner() }
            DrawerItem(Icons.Outlined.Today, "Today's note") { onClose(); onOpenToday() }
            DrawerItem(Icons.Outlined.CalendarMonth, "Calendar") { onClose(); onOpenCalendar() }
            DrawerItem(Icons.Outlined.Hub, "Connections") { onClose(); onOpenGraph() }
            DrawerItem(Icons.Outlined.Folder, "Manage folders") { onClose(); onOpenFolders() }
            DrawerItem(Icons.Outlined.Lock, "Private folder") { onClose(); onOpenPrivate() }
            DrawerItem(Icons.Outlined.Settings, "Settings") { onClose(); onOpenSettings() }
            // The weighted spacer takes all height left in the full-size Column, which pushes
            // About to the bottom.
            Spacer(Modifier.weight(1f))
            // About is wired straight to onClose, so tapping it only closes the drawer. The subtle
            // flag draws it in the dimmer variant colour.
            DrawerItem(Icons.Outlined.Info, "About", subtle = true, onClick = onClose)
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun DrawerItem(
    icon: ImageVector,
    label: String,
    subtle: Boolean = false,
    onClick: () -> Unit,
) {
    val fg = if (subtle) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onBackground
    // The padding comes after clickable in the chain, so the touch and ripple area includes the
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the label beside the icon already names the row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(16.dp))
        // Labels are uppercased at draw time, so callers pass ordinary-case strings such as
        // "Settings".
        Text(
            text = label.uppercase(),
            style = MaterialTheme.typography.labelLarge,
            color = fg,
        )
    }
}

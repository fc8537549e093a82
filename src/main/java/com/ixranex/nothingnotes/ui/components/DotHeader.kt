package com.ixranex.nothingnotes.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The sectional dot-grid header: a small 3×3 dot arrangement with the centre dot in the
 * accent colour, the uppercase title, and an optional trailing controls slot.
 */
@Composable
fun DotHeader(
    title: String,
    modifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.secondary,
    /**
     * 0 = title hidden, 1 = fully shown. Lower values fade the label and slide it to the
     * left. Dots and trailing controls stay on the strip.
     */
    titleFraction: Float = 1f,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        DotGrid(accent = accent)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width the dots leave, which pushes the trailing
        // controls to the row's end.
        Text(
            text = title.uppercase(Locale.ROOT),
            modifier = Modifier
                .weight(1f)
                .graphicsLayer {
                    // Values outside 0..1 are clamped. At 0.5 the title has alpha 0.5 and
                    // translationX -9 px; at 0 it has alpha 0 and -18 px. The layer does not
                    // change layout, so the hidden title still keeps its weighted width.
                    alpha = titleFraction.coerceIn(0f, 1f)
                    // As it fades, ease it out to the left — back behind the dot.
                    translationX = -18f * (1f - titleFraction.coerceIn(0f, 1f))
                },
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground
        )
        trailing()
    }
}

@Composable
private fun DotGrid(accent: Color) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    val canvasSize = 22.dp
    Canvas(modifier = Modifier.size(canvasSize)) {
        // Dot centres sit at r, r + step and r + 2·step. The grid spans 2·5 + 2·1.6 = 13.2 dp from
        // the canvas's top-left corner, with 1.8 dp gaps between neighbouring dots.
        val r = 1.6.dp.toPx()
        val step = 5.dp.toPx()
        for (row in 0..2) {
            for (col in 0..2) {
                val isCentre = row == 1 && col == 1
                drawCircle(
                    color = if (isCentre) accent else dim,
                    radius = r,
                    center = Offset(col * step + r, row * step + r)
                )
            }
        }
    }
}

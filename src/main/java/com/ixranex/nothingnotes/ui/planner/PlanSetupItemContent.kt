/*
 * Wraps the parsed-plan card in a full-width GlassSurface so it can sit as a lazy list item.
 * GlassSurface's content lambda supplies the BoxScope receiver that PlanSetupGlassContent
 * requires.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.ixranex.nothingnotes.planner.ParsedPlan
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LiquidPalette

@Composable
internal fun LazyItemScope.PlanSetupItemContent(
    parsed: ParsedPlan,
    state: State<SetupState>,
    palette: LiquidPalette,
) {
    GlassSurface(Modifier.fillMaxWidth(), content = { PlanSetupGlassContent(parsed, state, palette) })
}

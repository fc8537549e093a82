/*
 * Groups a tool's icon, label, active flag and click action.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ToolSpec(
    val icon: ImageVector,
    val label: String,
    val active: Boolean,
    val onClick: () -> Unit
)

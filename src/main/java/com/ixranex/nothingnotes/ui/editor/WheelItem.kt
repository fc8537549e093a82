package com.ixranex.nothingnotes.ui.editor

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry in the editor's wheel. [onPick] is the action to run when the entry is picked.
 */
data class WheelItem(val icon: ImageVector, val label: String, val detail: String = "", val onPick: () -> Unit)

package com.ixranex.nothingnotes.ui.settings

import com.ixranex.nothingnotes.data.ThemeMode

/**
 * Defaults follow the system theme and report that no PIN is set.
 */
data class SettingsUiState(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val pinSet: Boolean = false,
)

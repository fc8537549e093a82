package com.ixranex.nothingnotes.ui.settings

import com.ixranex.nothingnotes.data.ThemeMode

/**
 * Named function object that forwards the chosen theme to setTheme.
 */
private class SetThemeFunction(private val viewModel: SettingsViewModel) : (ThemeMode) -> Unit {
    override fun invoke(p1: ThemeMode) = viewModel.setTheme(p1)
}

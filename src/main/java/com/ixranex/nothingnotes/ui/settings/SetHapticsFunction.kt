package com.ixranex.nothingnotes.ui.settings

/**
 * Each invocation passes the flag straight through to the view model's setHaptics.
 */
private class SetHapticsFunction(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setHaptics(p1)
}

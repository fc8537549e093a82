package com.ixranex.nothingnotes.ui.settings

/**
 * Passes each toggle value unchanged to the view model's setReduceMotion.
 */
private class SetReduceMotionFunction(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setReduceMotion(p1)
}

package com.ixranex.nothingnotes.ui.settings

/**
 * Passes the float through unchanged, with no clamping or rounding here.
 */
private class SetTextScaleFunction(private val viewModel: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(p1: Float) = viewModel.setTextScale(p1)
}

package com.ixranex.nothingnotes.ui.settings

/**
 * Forwards the toggle to setBiometricUnlock and holds the view model reference.
 */
private class SetBiometricUnlockFunction(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.setBiometricUnlock(p1)
}

/*
 * Shows a system prompt before private notes are opened, accepting strong or weak biometrics or
 * the device credential, and reports the outcome through two callbacks. prompt first checks
 * isAvailable with the same authenticator set. When nothing is usable, it calls onFallback instead
 * of prompting.
 */
package com.ixranex.nothingnotes.util

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Optional biometric/device-lock confirmation for opening private notes.
 *
 * This is a UI gate, not key material.
 */
object BiometricUnlock {
    private const val ALLOWED =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(ALLOWED) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun prompt(
        activity: FragmentActivity,
        title: String = "Private folder",
        subtitle: String = "Unlock to see your private notes",
        onSuccess: () -> Unit,
        onFallback: () -> Unit = {},
    ) {
        if (!isAvailable(activity)) {
            onFallback()
            return
        }
        // Callbacks run on the main executor. onAuthenticationFailed is not overridden, so a
        // rejected attempt reports nothing. Only success or an error, which includes the user
        // cancelling, reaches the caller.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onFallback()
                }
            },
        )
        // Any exception from building the prompt info or starting authentication is caught and
        // becomes onFallback.
        runCatching {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(ALLOWED)
                    .build()
            )
        }.onFailure { onFallback() }
    }
}

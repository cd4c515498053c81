/*
 * Biometric prompt callback that calls onUnlocked only on successful authentication; errors and
 * failed attempts keep the base class's empty handling.
 */
package ru.braledex.admin

import androidx.biometric.BiometricPrompt

internal class PinLockPromptCallback(
    private val onUnlocked: () -> Unit,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onUnlocked()
    }
}

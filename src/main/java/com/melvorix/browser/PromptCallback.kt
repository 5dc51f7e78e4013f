/*
 * Turns a biometric prompt's outcome into one done call: the authenticated cipher on success, or
 * null on error or when no crypto object is present.
 */
package com.melvorix.browser

import androidx.biometric.BiometricPrompt
import javax.crypto.Cipher

class PromptCallback(private val done: (Cipher?) -> Unit) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = done(result.cryptoObject?.cipher)
    override fun onAuthenticationError(code: Int, msg: CharSequence) = done(null)
}

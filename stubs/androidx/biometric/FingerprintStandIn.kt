// Stand-in for the fingerprint sensor, which Robolectric does not have: after the code under test
// calls BiometricPrompt.authenticate, a run reports a recognised finger (with the CryptoObject the
// code gave) or an error to the callback that the code handed to the prompt.
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

object FingerprintStandIn {
    private fun prompt(act: FragmentActivity) = ViewModelProvider(act)[BiometricViewModel::class.java]

    fun recognise(act: FragmentActivity) {
        val p = prompt(act)
        p.clientExecutor.execute {
            p.clientCallback.onAuthenticationSucceeded(
                BiometricPrompt.AuthenticationResult(p.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        }
    }

    fun fail(act: FragmentActivity, code: Int) {
        val p = prompt(act)
        p.clientExecutor.execute { p.clientCallback.onAuthenticationError(code, "error $code") }
    }
}

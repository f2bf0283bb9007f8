/*
 * Wraps EIDAuthenticationFragment.handleAuthenticationParametersReceived as a bound one-argument
 * function, so received AuthenticationParameters can be passed to the fragment wherever a function
 * value is expected.
 */
package sk.telvotec.auth.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import sk.telvotec.auth.data.params.AuthenticationParameters

class AuthenticationParametersReceivedHandler(receiver: Any?) : Function1<AuthenticationParameters, Any?>, FunctionReferenceImpl(1, receiver, EIDAuthenticationFragment::class.java, "handleAuthenticationParametersReceived", "handleAuthenticationParametersReceived(Lsk/telvotec/auth/data/params/AuthenticationParameters;)V", 0) {
    /**
     * The base class keeps the receiver, which must be an EIDAuthenticationFragment, or the cast
     * throws ClassCastException.
     */
    override fun invoke(authenticationParameters: AuthenticationParameters) {
        (this.receiver as EIDAuthenticationFragment).handleAuthenticationParametersReceived(authenticationParameters)
    }
}

/*
 * A bound one-argument function that hands a received authorization code to the fragment's
 * handleAuthorizationCodeReceived.
 */
package sk.telvotec.auth.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * On each call the base class casts the receiver back to the fragment.
 */
class AuthorizationCodeReceivedHandler(receiver: Any?) : Function1<String, Any?>, FunctionReferenceImpl(1, receiver, EIDAuthenticationFragment::class.java, "handleAuthorizationCodeReceived", "handleAuthorizationCodeReceived(Ljava/lang/String;)V", 0) {
    override fun invoke(authorizationCode: String) {
        (this.receiver as EIDAuthenticationFragment).handleAuthorizationCodeReceived(authorizationCode)
    }
}

/*
 * Routes a received ID token string to the bound fragment's handleIdTokenReceived, typed as a
 * one-argument function.
 */
package sk.telvotec.auth.ui

import kotlin.jvm.internal.FunctionReferenceImpl

class IdTokenReceivedHandler(receiver: Any?) : Function1<String, Any?>, FunctionReferenceImpl(1, receiver, EIDAuthenticationFragment::class.java, "handleIdTokenReceived", "handleIdTokenReceived(Ljava/lang/String;)V", 0) {
    override fun invoke(idToken: String) {
        (this.receiver as EIDAuthenticationFragment).handleIdTokenReceived(idToken)
    }
}

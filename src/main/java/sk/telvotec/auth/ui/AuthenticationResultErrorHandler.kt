/*
 * Forwards an Exception to the bound fragment's handleAuthenticationResultError, as a one-argument
 * function value.
 */
package sk.telvotec.auth.ui

import kotlin.jvm.internal.FunctionReferenceImpl

class AuthenticationResultErrorHandler(receiver: Any?) : Function1<Exception, Any?>, FunctionReferenceImpl(1, receiver, EIDAuthenticationFragment::class.java, "handleAuthenticationResultError", "handleAuthenticationResultError(Ljava/lang/Exception;)V", 0) {
    /**
     * The signature's V marks a void target, so callers get Unit back.
     */
    override fun invoke(error: Exception) {
        (this.receiver as EIDAuthenticationFragment).handleAuthenticationResultError(error)
    }
}

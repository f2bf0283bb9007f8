package sk.telvotec.auth.ui

class AuthenticationResultErrorHandler(receiver: Any?) : kotlin.jvm.functions.Function1<java.lang.Exception, kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, sk.telvotec.auth.ui.EIDAuthenticationFragment::class.java, "handleAuthenticationResultError", "handleAuthenticationResultError(Ljava/lang/Exception;)V", 0) {
    /**
     * Fails with an exception when the receiver is null or not an EIDAuthenticationFragment.
     */
    override fun invoke(p1: java.lang.Exception) {
        (this.receiver as sk.telvotec.auth.ui.EIDAuthenticationFragment).handleAuthenticationResultError(p1)
    }
}

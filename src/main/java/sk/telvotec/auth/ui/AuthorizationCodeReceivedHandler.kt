package sk.telvotec.auth.ui

class AuthorizationCodeReceivedHandler(receiver: Any?) : kotlin.jvm.functions.Function1<kotlin.String, kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, sk.telvotec.auth.ui.EIDAuthenticationFragment::class.java, "handleAuthorizationCodeReceived", "handleAuthorizationCodeReceived(Ljava/lang/String;)V", 0) {
    /**
     * Fails with an exception when the receiver is null or not an EIDAuthenticationFragment.
     */
    override fun invoke(p1: kotlin.String) {
        (this.receiver as sk.telvotec.auth.ui.EIDAuthenticationFragment).handleAuthorizationCodeReceived(p1)
    }
}

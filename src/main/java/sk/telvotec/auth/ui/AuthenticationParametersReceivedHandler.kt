package sk.telvotec.auth.ui

/**
 * The name and JVM signature strings must match the fragment method; equality and reflection of
 * this reference depend on them.
 */
class AuthenticationParametersReceivedHandler(receiver: Any?) : kotlin.jvm.functions.Function1<sk.telvotec.auth.data.params.AuthenticationParameters, kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, sk.telvotec.auth.ui.EIDAuthenticationFragment::class.java, "handleAuthenticationParametersReceived", "handleAuthenticationParametersReceived(Lsk/telvotec/auth/data/params/AuthenticationParameters;)V", 0) {
    override fun invoke(p1: sk.telvotec.auth.data.params.AuthenticationParameters) {
        (this.receiver as sk.telvotec.auth.ui.EIDAuthenticationFragment).handleAuthenticationParametersReceived(p1)
    }
}

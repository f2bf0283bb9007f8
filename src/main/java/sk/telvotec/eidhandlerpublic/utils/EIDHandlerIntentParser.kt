/*
 * Routes a deep link by its host and reports the outcome through callbacks instead of a return
 * value. Only the "auth" host is handled; its parameters come from AuthIntentParser and are
 * accepted only when a tcTokenUrl is present.
 */
package sk.telvotec.eidhandlerpublic.utils

import android.net.Uri
import sk.telvotec.auth.utils.AuthIntentParser

object EIDHandlerIntentParser {

    fun getActionWithParameters(
        deepLink: Uri,
        returnUrl: Boolean,
        onSuccess: (ActionResult) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val host = getHost(deepLink)
        when (host) {
            "auth" -> {
                val authParameters =
                    AuthIntentParser.getAuthenticationParametersFromDeepLink(deepLink, returnUrl)
                // A missing token URL counts as failure even if other parameters were parsed.
                if (authParameters.tcTokenUrl == null) {
                    onError(IllegalStateException("Get authentication parameters - deeplink or deeplink data not specified"))
                } else {
                    onSuccess(ActionResult(ActionType.AUTH, authParameters))
                }
            }
            else -> {
                // A null host also lands here, giving "Deeplink action: null not supported".
                onError(IllegalStateException("Deeplink action: $host not supported"))
            }
        }
    }

    fun getHost(uri: Uri): String? {
        return uri.host
    }

    fun getScheme(uri: Uri): String? {
        return uri.scheme
    }
}

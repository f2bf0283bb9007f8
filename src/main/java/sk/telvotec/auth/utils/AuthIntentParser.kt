/*
 * Turns an incoming Intent or deep-link URI into AuthenticationParameters.
 * getAuthenticationParameters chooses the source by intent action. The custom auth action reads
 * the client id and secret extras for an implicit flow that returns its result. ACTION_VIEW reads
 * the link's query string, keeps only the token URL and picks a result action from the qr flag.
 * getQueryParameters feeds both the deep-link path and getDeeplinkParameters, and it gives null
 * instead of an empty map.
 */
package sk.telvotec.auth.utils

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import sk.telvotec.auth.data.params.AuthenticationParameters
import sk.telvotec.auth.data.result.AuthenticationFlow
import sk.telvotec.auth.data.result.AuthenticationResultAction
import sk.telvotec.eidexceptions.UnexpectedException

object AuthIntentParser {

    private const val PARAMETER_CLIENT_ID = "clientId"
    private const val PARAMETER_CLIENT_SECRET = "clientSecret"
    private const val PARAMETER_TC_TOKEN_URL = "tcTokenUrl"
    private const val PARAMETER_QR = "qr"
    private const val PARAMETER_VALUE_TRUE = "true"

    private const val DEEP_LINK_PARAMETER_SUCCESS = "success"
    private const val DEEP_LINK_PARAMETER_CODE = "code"
    private const val DEEP_LINK_PARAMETER_ID_TOKEN = "id_token="

    private const val DEEP_LINK_HOST_AUTH = "auth"
    private const val DEEP_LINK_HOST_AUTH_RESULT = "authresult"

    const val DEEP_LINK_SCHEME_MINV_PROD = "sk.minv.eid"
    const val DEEP_LINK_SCHEME_MINV_TEST = "sk.minv.eid-test"
    const val DEEP_LINK_SCHEME_PLAUT = "sk.plaut.eid"

    const val INTENT_ACTION_AUTH = "sk.telvotec.android.action.AUTH"

    /**
     * Throws UnexpectedException for a null intent, a null action or any action other than the two
     * handled here.
     */
    fun getAuthenticationParameters(intent: Intent?): AuthenticationParameters {
        return when {
            intent == null -> throw UnexpectedException(
                "Get authentication parameters - Intent not specified"
            )
            intent.action == null -> throw UnexpectedException(
                "Get authentication parameters - Intent action not specified"
            )
            else -> when (intent.action) {
                INTENT_ACTION_AUTH -> getAuthenticationParametersFromIntent(intent)
                Intent.ACTION_VIEW -> getAuthenticationParametersFromDeepLink(intent)
                else -> throw UnexpectedException(
                    "Get authentication parameters - intent action not supported"
                )
            }
        }
    }

    private fun getAuthenticationParametersFromDeepLink(intent: Intent): AuthenticationParameters {
        // A VIEW intent without data fails with IllegalStateException, not UnexpectedException.
        val uri = intent.data
            ?: throw IllegalStateException("Get authentication parameters - Intent data not specified")
        return getAuthenticationParametersFromDeepLink(uri)
    }

    /**
     * The client fields are left empty and the flow is NONE. Only the tcTokenUrl query value is
     * carried over, and it is null when that key is absent or the URI has no query.
     */
    fun getAuthenticationParametersFromDeepLink(uri: Uri, returnUrl: Boolean = false): AuthenticationParameters {
        val queryParameters = getQueryParameters(uri)
        return AuthenticationParameters(
            "", "", "", "", null,
            queryParameters?.get(PARAMETER_TC_TOKEN_URL),
            AuthenticationFlow.NONE,
            when {
                // The qr flag takes priority over returnUrl, so ?qr=true gives SHOW_CODE even when
                // returnUrl is true. The comparison is case-sensitive, so qr=TRUE falls through.
                queryParameters?.get(PARAMETER_QR) == PARAMETER_VALUE_TRUE -> AuthenticationResultAction.SHOW_CODE
                returnUrl -> AuthenticationResultAction.RETURN_URL
                else -> AuthenticationResultAction.OPEN_WEB
            }
        )
    }

    private fun getAuthenticationParametersFromIntent(intent: Intent): AuthenticationParameters {
        val clientId = intent.getStringExtra(PARAMETER_CLIENT_ID)
        val clientSecret = intent.getStringExtra(PARAMETER_CLIENT_SECRET)
        when {
            // Client ID is checked first, so an intent missing both extras reports the missing ID.
            clientId == null -> throw IllegalStateException(
                "Get authentication parameters - Client ID not specified"
            )
            clientSecret == null -> throw IllegalStateException(
                "Get authentication parameters - Client secret not specified"
            )
            else -> return AuthenticationParameters(clientId, clientSecret,
                tcTokenUrl = null,
                authenticationFlow = AuthenticationFlow.IMPLICIT,
                resultAction = AuthenticationResultAction.RETURN_RESULT)
        }
    }

    fun getDeeplinkParameters(uri: Uri): Bundle? {
        val bundle = Bundle()
        // A null map makes the elvis return null. forEach returns Unit, so a non-null map always
        // reaches the return of the bundle.
        getQueryParameters(uri)?.forEach {
            bundle.putString(it.key, it.value)
        } ?: return null
        return bundle
    }

    internal fun getQueryParameters(uri: Uri): Map<String, String>? {
        val queryParameters = mutableMapOf<String, String>()
        val queryKeys = uri.queryParameterNames
        if (queryKeys.size == 0) {
            return null
        }
        for (key in queryKeys) {
            // Keys whose value resolves to null are dropped. For a repeated key, getQueryParameter
            // gives the first decoded value.
            uri.getQueryParameter(key)?.let {
                queryParameters[key] = it
            }
        }
        // Returns null rather than an empty map, so callers only ever see a non-empty map or null.
        if (queryParameters.isNotEmpty())
            return queryParameters
        return null
    }

}

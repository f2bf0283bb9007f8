/*
 * Parcelable holder for client credentials, API key, optional nonce and token URL, plus the chosen
 * flow and result action, passed as Android screen parameters. clear resets every field to its
 * default in place.
 */
package sk.telvotec.auth.data.params

import android.annotation.SuppressLint
import kotlinx.parcelize.Parcelize
import sk.telvotec.auth.data.result.AuthenticationFlow
import sk.telvotec.auth.data.result.AuthenticationResultAction
import sk.telvotec.base.base.activity.AndroidParameters
import android.text.TextUtils

@SuppressLint("ParcelCreator")
@Parcelize
class AuthenticationParameters(
    var clientId: String = "",
    var clientSecret: String = "",
    var apiKeyId: String = "",
    var apiKeyValue: String = "",
    var nonce: String? = null,
    var tcTokenUrl: String? = null,
    var authenticationFlow: AuthenticationFlow = AuthenticationFlow.NONE,
    var resultAction: AuthenticationResultAction = AuthenticationResultAction.NONE
) : AndroidParameters {
    fun clear() {
        clientId = ""
        clientSecret = ""
        apiKeyId = ""
        apiKeyValue = ""
        nonce = null
        tcTokenUrl = null
        authenticationFlow = AuthenticationFlow.NONE
        resultAction = AuthenticationResultAction.NONE
    }

    /**
     * Only the four credential strings and tcTokenUrl are tested, so a set nonce, flow or result
     * action still counts as empty. TextUtils.isEmpty treats null and "" alike.
     */
    fun isEmpty(): Boolean {
        return TextUtils.isEmpty(clientId) && TextUtils.isEmpty(clientSecret) &&
                TextUtils.isEmpty(apiKeyId) && TextUtils.isEmpty(apiKeyValue) &&
                TextUtils.isEmpty(tcTokenUrl)
    }
}

/*
 * A deferred action that, when run, returns the authorization code through the fragment's handler
 * as the AUTHORIZATION_CODE Intent extra.
 */
package sk.telvotec.auth.ui

import android.content.Intent

class AuthorizationCodeReturnAction(
    private val authorizationCode: String,
    private val fragment: EIDAuthenticationFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.handler.returnResult(Intent().also { it.putExtra("AUTHORIZATION_CODE", authorizationCode) })
    }
}

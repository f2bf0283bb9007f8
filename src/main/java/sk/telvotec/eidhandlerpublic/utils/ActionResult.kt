/*
 * Pairs a parsed deep-link action type with its authentication parameters.
 */
package sk.telvotec.eidhandlerpublic.utils

import sk.telvotec.auth.data.params.AuthenticationParameters

data class ActionResult(
    val actionType: ActionType,
    val authenticationParameters: AuthenticationParameters
)

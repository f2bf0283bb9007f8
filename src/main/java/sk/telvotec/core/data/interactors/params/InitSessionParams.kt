/*
 * Couples a URL with an InitSessionRequestBody as one value.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.request.InitSessionRequestBody

data class InitSessionParams(
    val url: String,
    val initSessionRequest: InitSessionRequestBody
)

/*
 * Carries a URL, a token and a request body as one immutable value.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.request.GetDataRequestBody

data class GetDataParams(
    val url: String,
    val token: String,
    val getDataRequest: GetDataRequestBody,
)

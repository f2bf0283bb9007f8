/*
 * Pairs a URL string with a StartEacRequestBody as one immutable value.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.request.StartEacRequestBody

data class StartEacParams(
    val url: String,
    val startEacRequest: StartEacRequestBody
)

/*
 * Bundles a client id and secret, a cached ExecAPDUsResponse and a URL into one immutable value.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.response.ExecAPDUsResponse

data class GetDataUseCaseParams(
    val clientId: String,
    val clientSecret: String,
    val executeAPDUsResponseCached: ExecAPDUsResponse,
    val url: String
)

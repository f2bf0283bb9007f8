/*
 * Bundles an InitSessionResponse with its GDPRData; both properties are read-only.
 */
package sk.telvotec.core.data.interactors.result

import sk.telvotec.core.data.network.response.InitSessionResponse

data class InitSessionResult(
    val response: InitSessionResponse,
    val gdprData: GDPRData
)

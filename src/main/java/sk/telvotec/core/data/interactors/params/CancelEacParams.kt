/*
 * Bundles a URL string and a CancelEACRequestBody into one data class.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.request.CancelEACRequestBody

data class CancelEacParams(
    val url: String,
    val cancelEACRequest: CancelEACRequestBody
)

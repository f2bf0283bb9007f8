/*
 * Bundles a URL string and an ExecAPDUsRequestBody into one data class.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.request.ExecAPDUsRequestBody

data class ExecuteAPDUsParams(
    val url: String,
    val execAPDUsRequest: ExecAPDUsRequestBody
)

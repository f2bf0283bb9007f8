/*
 * Gson-serialized JSON body reporting an APDU execution step of a session, with step metadata and
 * its result data.
 */
package sk.telvotec.core.data.network.request

import com.google.gson.annotations.SerializedName
import sk.telvotec.core.data.network.base.Status
import sk.telvotec.core.data.network.request.data.ExecAPDUsOutputData

data class ExecAPDUsRequestBody(
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("module") val module: String,
    @SerializedName("method") val method: String,
    @SerializedName("step") val step: String,
    @SerializedName("status") val status: Status,
    @SerializedName("output") val outputData: ExecAPDUsOutputData
)

/*
 * Gson-serialized JSON body reporting the session initialization step, with step metadata and an
 * output object.
 */
package sk.telvotec.core.data.network.request

import com.google.gson.annotations.SerializedName
import sk.telvotec.core.data.network.base.Status
import sk.telvotec.core.data.network.request.data.InitSessionOutputData

data class InitSessionRequestBody(
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("module") val module: String,
    @SerializedName("method") val method: String,
    @SerializedName("step") val step: String,
    @SerializedName("status") val status: Status,
    @SerializedName("output") var outputData: InitSessionOutputData
)

/*
 * Gson-serialized JSON body for cancelling EAC within a session.
 */
package sk.telvotec.core.data.network.request

import com.google.gson.annotations.SerializedName
import sk.telvotec.core.data.network.base.Status

/**
 * Unlike the exec, init and start bodies, it sends no output field.
 */
data class CancelEACRequestBody(
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("module") val module: String,
    @SerializedName("method") val method: String,
    @SerializedName("step") val step: String,
    @SerializedName("status") val status: Status
)

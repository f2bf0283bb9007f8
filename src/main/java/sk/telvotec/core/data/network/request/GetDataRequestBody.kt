/*
 * Gson JSON body that requests data for a session by sessionId alone.
 */
package sk.telvotec.core.data.network.request

import com.google.gson.annotations.SerializedName

data class GetDataRequestBody(
    @SerializedName("sessionId") val sessionId: String
)

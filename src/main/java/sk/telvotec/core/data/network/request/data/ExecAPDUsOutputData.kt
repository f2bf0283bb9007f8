/*
 * Gson-serialized request body carrying a list of response strings under "responses".
 */
package sk.telvotec.core.data.network.request.data

import com.google.gson.annotations.SerializedName

data class ExecAPDUsOutputData (
    @SerializedName("responses")
    val responses: List<String>
)

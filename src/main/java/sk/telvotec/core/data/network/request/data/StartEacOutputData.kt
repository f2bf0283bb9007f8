/*
 * Request body that Gson serializes using the SerializedName keys, so finalChat is written as
 * "finalCHAT" and trustPoints as "trustpoints".
 */
package sk.telvotec.core.data.network.request.data

import com.google.gson.annotations.SerializedName

data class StartEacOutputData (
    @SerializedName("finalCHAT")
    val finalChat: List<String>,
    @SerializedName("efCardSecurity")
    val efCardSecurity: String,
    @SerializedName("trustpoints")
    val trustPoints: List<String>,
    @SerializedName("idPicc")
    val idPicc: String
)

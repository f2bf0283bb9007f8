/*
 * Gson-serialized request body sending a single cardType string under "cardType".
 */
package sk.telvotec.core.data.network.request.data

import com.google.gson.annotations.SerializedName

data class InitSessionOutputData (
    @SerializedName("cardType")
    val cardType: String
)

/*
 * Gson-parsed session input in which six lateinit fields throw on read when their JSON keys are
 * absent. The keys "optionalCHAT" and "requiredCHAT" map to optionalChat and requiredChat.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class InitSessionInputData {

    @SerializedName("car")
    lateinit var car: String

    @SerializedName("certificates")
    lateinit var certificates: List<String>

    @SerializedName("description")
    lateinit var description: String

    @SerializedName("ephemeralPubKey")
    lateinit var ephemeralPubKey: List<String>

    @SerializedName("optionalCHAT")
    lateinit var optionalChat: List<String>

    @SerializedName("requiredCHAT")
    lateinit var requiredChat: List<String>

    /**
     * Stays false when the key is missing.
     */
    @SerializedName("userVerification")
    var userVerification: Boolean = false
}

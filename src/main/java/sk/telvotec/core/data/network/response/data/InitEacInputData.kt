/*
 * Gson-parsed settings whose four string fields are lateinit, so any key missing from the JSON
 * makes reading that field throw.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class InitEacInputData {
    @SerializedName("minClientVersion")
    lateinit var minClientVersion: String

    @SerializedName("protocolVersion")
    lateinit var protocolVersion: String

    @SerializedName("refreshAddress")
    lateinit var refreshAddress: String

    @SerializedName("serverAddress")
    lateinit var serverAddress: String
}

/*
 * Gson-mapped code and message pair; reading an unset field throws.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class ResultData {
    @SerializedName("code")
    lateinit var code: String

    @SerializedName("message")
    lateinit var message: String
}

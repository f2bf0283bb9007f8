/*
 * Holds verification and expiration as raw strings from Gson; an absent field stays unset and
 * throws on read.
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class VerifyCertificateResultData {
    @SerializedName("verification")
    lateinit var verification: String

    @SerializedName("expiration")
    lateinit var expiration: String
}

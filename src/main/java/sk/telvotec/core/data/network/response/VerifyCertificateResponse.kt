/*
 * Gson-parsed response: a missing "result" leaves an empty VerifyCertificateResultData, while a
 * missing "timestamp" makes reading timestamp throw.
 */
package sk.telvotec.core.data.network.response

import com.google.gson.annotations.SerializedName
import sk.telvotec.core.data.network.response.data.VerifyCertificateResultData

class VerifyCertificateResponse {
    @SerializedName("timestamp")
    lateinit var timestamp: String

    @SerializedName("result")
    val result: VerifyCertificateResultData = VerifyCertificateResultData()
}

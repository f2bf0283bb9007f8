/*
 * Gson JSON body sending a certificate string under the key certificate.
 */
package sk.telvotec.core.data.network.request

import com.google.gson.annotations.SerializedName

data class VerifyCertificateBody(
    @SerializedName("certificate") val certificate: String
)

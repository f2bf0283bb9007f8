/*
 * Gson-serialized JWT header giving the token type and signing algorithm.
 */
package sk.telvotec.core.utils.common

import com.google.gson.annotations.SerializedName

data class JWTHeader(
        @SerializedName("typ")
        val typ: String,

        @SerializedName("alg")
        val alg: String
)

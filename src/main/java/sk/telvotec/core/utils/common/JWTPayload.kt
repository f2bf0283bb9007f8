/*
 * Gson-serialized JWT claims; the SerializedName keys fix the JSON field names, so renaming Kotlin
 * properties leaves the encoded payload unchanged.
 */
package sk.telvotec.core.utils.common

import com.google.gson.annotations.SerializedName

data class JWTPayload(
        @SerializedName("aud")
        val aud: String,

        @SerializedName("iss")
        val iss: String,

        @SerializedName("iat")
        val iat: Long,

        @SerializedName("nonce")
        val nonce: String,

        @SerializedName("client_id")
        val client_id: String
)

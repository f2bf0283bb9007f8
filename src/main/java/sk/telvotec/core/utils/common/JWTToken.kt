/*
 * Builds an HS256-signed JWT prefixed with "Bearer ". createToken encodes the header and a fresh
 * payload as unpadded URL-safe Base64, then signs the dot-joined pair with the client secret. Each
 * call yields a different token because the payload carries the current time and a new random
 * nonce.
 */
package sk.telvotec.core.utils.common

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object JWTToken {

    fun createToken(clientId: String, clientSecret: ByteArray): String {
        val gson = GsonBuilder()
                .disableHtmlEscaping()
                .create()
        val header = getHeader(gson)
        val payload = getPayload(gson, clientId)

        val signature = sign(header, payload, clientSecret)

        // Result has the form "Bearer <header>.<payload>.<signature>", with all three segments
        // unpadded URL-safe Base64.
        return String.format("Bearer %s.%s.%s", header, payload, signature)
    }

    fun getHeader(gson: Gson): String {
        val header = JWTHeader(
                typ = "JWT",
                alg = "HS256"
        )
        val headerJson = gson.toJson(header)
        val headerBytes = headerJson.toByteArray(Charsets.UTF_8)
        return String(Base64.encode(headerBytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING), Charsets.UTF_8)
    }

    fun getPayload(gson: Gson, clientId: String): String {
        // iat is in whole seconds since the epoch, because integer division drops the
        // milliseconds.
        val time = System.currentTimeMillis() / 1000

        val random = SecureRandom()
        val nonceBytes = ByteArray(32)
        random.nextBytes(nonceBytes)
        // NO_PADDING is not set here, so 32 bytes encode to 44 characters ending in one '='.
        val nonceEncoded = Base64.encodeToString(nonceBytes, Base64.NO_WRAP or Base64.URL_SAFE)

        val payload = JWTPayload(
                aud = "eid-api-gw",
                iss = clientId,
                iat = time,
                nonce = nonceEncoded,
                client_id = clientId
        )
        val payloadJson = gson.toJson(payload)
        val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)
        return String(Base64.encode(payloadBytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING), Charsets.UTF_8)
    }

    fun sign(header: String, payload: String, secret: ByteArray): String {
        val headerBytes = header.toByteArray(Charsets.UTF_8)
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)

        val sha256_HMAC = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(secret, "HmacSHA256")
        sha256_HMAC.init(secretKey)

        sha256_HMAC.update(headerBytes)
        // The MAC input is header, then '.', then payload, which are exactly the first two token
        // segments as they appear in the token.
        sha256_HMAC.update('.'.toByte())
        var message: ByteArray? = sha256_HMAC.doFinal(payloadBytes)

        message = Base64.encode(message, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

        return String(message!!, Charsets.UTF_8)
    }
}

/*
 * Starts an EAC session from a signed URL. It loads an embedded RSA public key and rebuilds the
 * URL without its "security" query parameter. It then checks that parameter, decoded from hex, as
 * a SHA256withRSA signature over the rebuilt URL. Only after that does it build a JWT and call the
 * repository's initEac. Each step returns a Failure early, so no request is sent unless the
 * signature verifies, and one specific server error message is turned into UsedTokenException.
 */
package sk.telvotec.auth.interactors.usecase.initEAC

import android.net.Uri
import android.text.TextUtils
import java.io.IOException
import java.io.StringReader
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import net.sf.scuba.smartcards.CardServiceException
import org.bouncycastle.util.io.pem.PemReader
import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.auth.utils.AuthIntentParser
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.helpers.decodeHex
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.InitEacParams
import sk.telvotec.core.data.interactors.params.InitEacUseCaseParams
import sk.telvotec.core.data.network.response.InitEacResponse
import sk.telvotec.core.utils.common.JWTToken
import sk.telvotec.core.utils.common.StringUtils
import sk.telvotec.eidexceptions.EacFailedException
import sk.telvotec.eidexceptions.UsedTokenException

class InitEacUseCaseImpl(
        private val authenticationRepository: AuthenticationRepository,
        private val timberLogger: TimberCrashLogger,
) : InitEacUseCase {

    override suspend operator fun invoke(params: InitEacUseCaseParams): Result<InitEacResponse> {

        logMessage("Get key")
        val publicKey = getPublicKey()
        if (publicKey is Failure) {
            return Failure(publicKey.exception)
        }
        publicKey as Success

        // decode parameters
        val dataSignature = getDataAndSignature(params.url)
        // The URL rebuilt without "security", as UTF-8 bytes; this is the data that the signature
        // must cover.
        val url = dataSignature.first
        val signature = dataSignature.second

        logMessage("Verify signature")
        // verify signature
        if (signature == null) {
            // A URL with no "security" parameter gives the same failure as a signature that does
            // not verify.
            return Failure(CardServiceException("Unable to verify url"))
        }
        val verifySignature = verifySignature(publicKey.value, url, signature)
        if (verifySignature is Failure) {
            return Failure(verifySignature.exception)
        }

        verifySignature as Success
        // A check that runs but returns false gives a Success holding false, so the false case is
        // turned into a Failure here.
        if (verifySignature.value.not()) {
            return Failure(CardServiceException("Unable to verify url"))
        }

        // token
        val kid: String = if (TextUtils.isEmpty(params.apiKeyId)) "A" else params.apiKeyId
        val apiKeyValue =
                if (TextUtils.isEmpty(params.apiKeyValue)) "0A" else params.apiKeyValue

        logMessage("Create token")
        // Kotlin's toByteArray with no arguments encodes as UTF-8, so those bytes of apiKeyValue
        // are what createToken receives.
        val token = JWTToken.createToken(kid, apiKeyValue.toByteArray())

        // init Eac
        logMessage("Init EAC")
        // The suffix is added to the original URL, "security" included. Because a "security"
        // parameter had to be present to get this far, the URL already has a query, and the suffix
        // joins it with "&".
        val initEacRequest = InitEacParams(params.url + "&client=ea", token)
        val initEacResponse = authenticationRepository.initEac(initEacRequest)
        when (initEacResponse) {
            is Success -> {
                return Success(initEacResponse.value)
            }
            is Failure -> {
                if (initEacResponse.exception is EacFailedException) {
                    val errorMsg = initEacResponse.exception.message
                    // Only an EacFailedException whose message contains this exact text is mapped
                    // to UsedTokenException. Any other failure is returned as it is.
                    if (errorMsg != null && errorMsg.contains("eac.init.failed:Used/unknown tokenId")) {
                        return Failure(UsedTokenException(initEacResponse.exception.message))
                    }
                }
                return Failure(initEacResponse.exception)
            }
        }
    }

    private fun getDataAndSignature(url: String): Pair<ByteArray, ByteArray?> {
        val parsedUrl = Uri.parse(url)
        val scheme = parsedUrl.scheme
        val authority = parsedUrl.host
        val path = parsedUrl.path
        val port = parsedUrl.port
        val queries = AuthIntentParser.getQueryParameters(parsedUrl)
        val sb = StringBuilder(scheme + "://" + authority)
        // Uri.getPort returns -1 when the URL has no explicit port, so in that case no ":port" is
        // added.
        if (port != -1) {
            sb.append(":").append(port)
        }
        sb.append(path)
        var signature: String? = null
        if (queries != null) {
            var count = 0
            for (key in queries.keys) {
                if ("security" == key) {
                    signature = queries[key]
                } else {
                    // The first pair that is kept gets "?" and each later one gets "&", so a
                    // skipped "security" key never leaves a gap in the separators.
                    val prefix = if (count == 0) "?" else "&"
                    sb.append(prefix).append(key).append("=").append(queries[key])
                    count++
                }
            }
        }
        val data = sb.toString().encodeToByteArray()
        var decodeSignature: ByteArray? = null
        if (signature != null) {
            decodeSignature = signature.decodeHex()
        }
        return Pair(data, decodeSignature)
    }

    private fun getPublicKey(): Result<PublicKey> {
        val formatPK = StringUtils.getPublicKeyFormatted(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAumYtIYx8e2lWkE1PPgHij/UdBbjzA0yhAJ6fLSk9dBlrHMc7xwZxaXh85ZsRefUF3lgbbQyk+c79wiJAlIUy+qkrc/LDjvAhOhaeyoal6BnJ1KgOzK+Y4hXZ1WEh7FmG/iBXRD+saY3Z3lZZxpbs1wFHTu1y06sFSiZr0+7GB/KPaOesDUG2Jm9HVEn18CSv/BSvmb63lihKR/5Yjo3Y1pFuRxkWWJ/mGrYfzTRQTUdJvKBJ/WtHyEqnsRcUbif/dXWDfmAstylcFymIuwC3rTCec8ZYASro/p9mLv8V6Qnf06ZSI6dTulfVZospdNZT7jVqsePkAymUqKswxMaLVwIDAQAB"
        )
        // The PEM body is the DER-encoded X.509 SubjectPublicKeyInfo, which is parsed below as an
        // RSA key.
        val content: ByteArray = PemReader(StringReader(formatPK)).readPemObject().content
        val keyFactory = KeyFactory.getInstance("RSA")
        val keySpec = X509EncodedKeySpec(content)
        return Success(keyFactory.generatePublic(keySpec))
    }

    /**
     * The JCA checked exceptions IOException and GeneralSecurityException become
     * CardServiceException failures. A signature that simply does not match is Success(false), not
     * a Failure.
     */
    private fun verifySignature(
            key: PublicKey,
            data: ByteArray,
            signature: ByteArray
    ): Result<Boolean> {
        return try {
            val sign = Signature.getInstance("SHA256withRSA")
            sign.initVerify(key)
            sign.update(data)
            val result = sign.verify(signature)
            Success(result)
        } catch (e: IOException) {
            Failure(CardServiceException("Unable to load public key", e))
        } catch (e: GeneralSecurityException) {
            Failure(CardServiceException("Security error", e))
        }
    }

    private fun logMessage(message: String) {
        timberLogger.d(message)
    }
}

/*
 * Reads the QES, ES and ENC certificates from a card through CardRepository and returns them as
 * parsed Certificate objects and also as a JSON string. invoke first selects the card application
 * that the profile type needs; COSMO and CARD_OS select, and other types skip this step. It then
 * fetches either one certificate or all three, depending on the requested CertificateType. Single
 * fetches go through getCertificateResult and getCertificateJson, and the ALL case goes through
 * getCertificatesResult and getCertificatesJson, which mirror them for up to three certificates.
 * getCertificate turns raw bytes into a Certificate by X.509 parsing and splitting the subject
 * name, while the JSON builders attach Base64 data and scheme OIDs chosen per slot and profile.
 */
package sk.telvotec.core.interactors.usecase.certificates

import android.util.Base64

import com.google.gson.Gson

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ResponseAPDU

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.CertificateSlot
import sk.telvotec.core.data.interactors.params.CertificateType
import sk.telvotec.core.data.interactors.params.GetCertificatesParams
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CertificateJsonObject
import sk.telvotec.core.data.interactors.result.CertificatesJsonObject
import sk.telvotec.core.data.interactors.result.CertificatesResult
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.CertificateNotFoundException
import sk.telvotec.eidexceptions.UnexpectedException

class GetCertificatesUseCaseImpl(
    @JvmField val cardRepository: CardRepository
) : GetCertificatesUseCase {

    /**
     * Application selection runs before any certificate read. The value of a successful selection
     * is discarded, so only a failure can change the flow.
     */
    override suspend operator fun invoke(params: GetCertificatesParams): Result<CertificatesResult> {
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                // For COSMO cards any selection failure is returned unchanged, and no certificate
                // is read.
                when (val result = cardRepository.selectIasQesApp(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> result.value
                    is Failure -> return result
                }
            }
            CardProfileType.CARD_OS -> {
                when (val result = cardRepository.selectCertificatesApp(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> result.value
                    is Failure -> {
                        // Failures whose exception is not a CardServiceException also fall through
                        // to the certificate reads.
                        val exception = result.exception
                        // Only card errors with a status word other than 0x9002 abort the flow
                        if (exception is CardServiceException && exception.sw != 0x9002) {
                            return Failure(exception)
                        }
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }

        // This when is a statement, but every branch returns, so the function always exits inside
        // one of the four branches.
        when (params.certificateType) {
            CertificateType.ALL -> {
                // Reads run in the order QES, ES, ENC. A missing certificate
                // (CertificateNotFoundException) becomes null, while any other failure returns at
                // once and skips the remaining reads.
                val qesCertBytes = when (val result = cardRepository.getQESCertificate(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> result.value.bytes
                    is Failure -> {
                        if (result.exception is CertificateNotFoundException) {
                            null
                        } else {
                            return Failure(result.exception)
                        }
                    }
                }
                val esCertBytes = when (val result = cardRepository.getESCertificate(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> result.value.bytes
                    is Failure -> {
                        if (result.exception is CertificateNotFoundException) {
                            null
                        } else {
                            return Failure(result.exception)
                        }
                    }
                }
                val encCertBytes = when (val result = cardRepository.getENCCertificate(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> {
                        result.value.bytes
                    }
                    is Failure -> {
                        if (result.exception is CertificateNotFoundException) {
                            null
                        } else {
                            return Failure(result.exception)
                        }
                    }
                }
                // Any mix of null and non-null bytes is passed on, and getCertificatesResult
                // decides whether at least one usable certificate exists.
                return getCertificatesResult(
                    qesCertBytes = qesCertBytes,
                    esCertBytes = esCertBytes,
                    encCertBytes = encCertBytes,
                    cardProfile = params.cardProfile
                )
            }
            CertificateType.QES -> {
                // Unlike in the ALL branch, a failed read here, including
                // CertificateNotFoundException, is returned unchanged to the caller.
                return when (val result = cardRepository.getQESCertificate(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> {
                        getCertificateResult(
                            type = CertificateType.QES,
                            certificateBytes = result.value.bytes,
                            cardProfile = params.cardProfile
                        )
                    }
                    is Failure -> result
                }
            }
            CertificateType.ES -> {
                return when (val result = cardRepository.getESCertificate(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> {
                        getCertificateResult(
                            type = CertificateType.ES,
                            certificateBytes = result.value.bytes,
                            cardProfile = params.cardProfile
                        )
                    }
                    is Failure -> result
                }
            }
            CertificateType.ENC -> {
                return when (val result = cardRepository.getENCCertificate(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> {
                        getCertificateResult(
                            type = CertificateType.ENC,
                            certificateBytes = result.value.bytes,
                            cardProfile = params.cardProfile
                        )
                    }
                    is Failure -> result
                }
            }
        }
    }

    /**
     * Builds the result for a single certificate. Bytes that getCertificate cannot turn into a
     * Certificate yield CertificateNotFoundException, the same failure the caller sees for an
     * absent certificate. The JSON is built before the type switch, and only the certificate field
     * matching type is filled while the other two stay null.
     */
    fun getCertificateResult(
        type: CertificateType,
        certificateBytes: ByteArray,
        cardProfile: CardProfile
    ): Result<CertificatesResult> {
        val certificate = getCertificate(
            type = type,
            certificateBytes = certificateBytes
        )
            ?: return Failure(CertificateNotFoundException())
        val certificatesJson = getCertificateJson(
            type = type,
            certificateBytes = certificateBytes,
            cardProfile = cardProfile
        )
        return when (type) {
            // invoke never passes ALL here, but the exhaustive when needs this branch, and it
            // yields a Failure instead of a partial result.
            CertificateType.ALL -> {
                Failure(UnexpectedException("Unsupported certificate type: ALL"))
            }
            CertificateType.QES -> {
                Success(
                    CertificatesResult(
                        certificateType = type,
                        certificateQES = certificate,
                        certificateES = null,
                        certificateENC = null,
                        certificatesJson = certificatesJson
                    )
                )
            }
            CertificateType.ES -> {
                Success(
                    CertificatesResult(
                        certificateType = type,
                        certificateQES = null,
                        certificateES = certificate,
                        certificateENC = null,
                        certificatesJson = certificatesJson
                    )
                )
            }
            CertificateType.ENC -> {
                Success(
                    CertificatesResult(
                        certificateType = type,
                        certificateQES = null,
                        certificateES = null,
                        certificateENC = certificate,
                        certificatesJson = certificatesJson
                    )
                )
            }
        }
    }

    /**
     * Builds the ALL result from up to three byte arrays. A null array skips parsing, and a
     * non-null array that fails to parse also gives null. Only when all three end up null is the
     * call a failure. Example: QES bytes parse, ES is null and ENC bytes fail to parse, which
     * gives Success with certificateQES set and certificateES and certificateENC null.
     */
    fun getCertificatesResult(
        qesCertBytes: ByteArray?,
        esCertBytes: ByteArray?,
        encCertBytes: ByteArray?,
        cardProfile: CardProfile
    ): Result<CertificatesResult> {
        val qesCertificate = qesCertBytes?.let {
            getCertificate(
                type = CertificateType.QES,
                certificateBytes = qesCertBytes
            )
        }
        val esCertificate = esCertBytes?.let {
            getCertificate(
                type = CertificateType.ES,
                certificateBytes = esCertBytes
            )
        }
        val encCertificate = encCertBytes?.let {
            getCertificate(
                type = CertificateType.ENC,
                certificateBytes = encCertBytes
            )
        }
        if (qesCertificate == null && esCertificate == null && encCertificate == null) {
            return Failure(CertificateNotFoundException())
        }
        // The JSON is built from the raw byte arrays, not from the parsed certificates. In the
        // example above it therefore still holds an ENC entry for bytes that could not be parsed,
        // next to the QES entry.
        val certificatesJson = getCertificatesJson(
            qesCertBytes = qesCertBytes,
            esCertBytes = esCertBytes,
            encCertBytes = encCertBytes,
            cardProfile = cardProfile
        )
        return Success(
            CertificatesResult(
                certificateType = CertificateType.ALL,
                certificateQES = qesCertificate,
                certificateES = esCertificate,
                certificateENC = encCertificate,
                certificatesJson = certificatesJson
            )
        )
    }

    /**
     * Parses raw certificate bytes into a Certificate or returns null. Any Throwable inside the
     * try, such as a parse error or a failed cast to X509Certificate, is caught and turned into
     * null.
     */
    fun getCertificate(
        type: CertificateType,
        certificateBytes: ByteArray
    ): Certificate? {
        // Two zero leading bytes are treated as an empty slot and return null without parsing.
        if (certificateBytes[0].toInt() == 0 && certificateBytes[1].toInt() == 0) return null
        // Because of &&, this rejects the bytes only when the first byte differs from 0x30 and the
        // second also differs from 0x82. Example: first byte 0x30 with second byte 0x00 passes on
        // to the parser.
        if (certificateBytes[0].toInt() != 0x30 && certificateBytes[1] != 0x82.toByte()) return null
        return try {
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                ByteArrayInputStream(certificateBytes)
            ) as X509Certificate
            // notAfter, the end of the validity period, becomes expirationDate.
            val validTo = certificate.notAfter
            // Fields absent from the subject name stay empty strings, never null.
            var commonName = ""
            var givenName = ""
            var surname = ""
            var street = ""
            var locality = ""
            var country = ""
            var serialNumber = ""
            // The subject string is split on every comma. A value that itself contains a comma is
            // therefore cut into separate parts, and a later part with the same key overwrites an
            // earlier one.
            certificate.subjectDN.toString().split(",").forEach {
                // Matching is by substring, so the key may appear anywhere in the part, and the
                // first matching branch wins. replace removes every occurrence of the key, and
                // trim drops the space left after the comma; for example, the part " C=SK" gives
                // country "SK".
                when {
                    it.contains("CN=") -> {
                        commonName = it.replace("CN=", "").trim()
                    }
                    it.contains("GIVENNAME=") -> {
                        givenName = it.replace("GIVENNAME=", "").trim()
                    }
                    it.contains("SURNAME=") -> {
                        surname = it.replace("SURNAME=", "").trim()
                    }
                    it.contains("STREET=") -> {
                        street = it.replace("STREET=", "").trim()
                    }
                    it.contains("L=") -> {
                        locality = it.replace("L=", "").trim()
                    }
                    it.contains("C=") -> {
                        country = it.replace("C=", "").trim()
                    }
                    it.contains("SERIALNUMBER=") -> {
                        serialNumber = it.replace("SERIALNUMBER=", "").trim()
                    }
                }
            }
            // certificateData holds the same byte array that was passed in, not a re-encoding of
            // the parsed certificate.
            Certificate(
                type = type,
                expirationDate = validTo,
                fullName = commonName,
                givenName = givenName,
                surname = surname,
                street = street,
                city = locality,
                country = country,
                serialNumber = serialNumber,
                certificateData = certificateBytes
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Builds a JSON document with a single entry for the given type. For ALL the list stays empty,
     * so the output holds an empty certificates list.
     */
    fun getCertificateJson(
        type: CertificateType,
        certificateBytes: ByteArray,
        cardProfile: CardProfile
    ): String {
        // NO_WRAP keeps the Base64 text on one line, so no newline characters end up inside the
        // JSON string value.
        val certificateBase64 = Base64.encodeToString(certificateBytes, Base64.NO_WRAP)
        val certificatesJsonObjects = mutableListOf<CertificateJsonObject>()
        when (type) {
            CertificateType.QES -> {
                val qesSignatureAlgorithms = mutableListOf<String>()
                // QES schemes depend on the profile: CARD_OS lists four OIDs, COSMO lists only
                // SHA-256 with RSA, and any other profile gives an empty list.
                when (cardProfile.cardProfileType) {
                    CardProfileType.CARD_OS -> {
                        qesSignatureAlgorithms.add(OIDScheme.RSA_ENCRYPTION.value)
                        qesSignatureAlgorithms.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
                        qesSignatureAlgorithms.add(OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value)
                        qesSignatureAlgorithms.add(OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value)
                    }
                    CardProfileType.COSMO -> {
                        qesSignatureAlgorithms.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
                    }
                    else -> {
                        // Do nothing
                    }
                }
                // Of the three entry types, only the QES entry is marked isQualified = true.
                certificatesJsonObjects.add(
                    CertificateJsonObject(
                        slot = CertificateSlot.QES.value,
                        certIndex = CertificateIndex.QES.value,
                        certData = certificateBase64,
                        isQualified = true,
                        supportedSchemes = qesSignatureAlgorithms
                    )
                )
            }
            // ES always gets the same four schemes, whatever the card profile.
            CertificateType.ES -> {
                val esSignatureAlgorithms = mutableListOf<String>()
                esSignatureAlgorithms.add(OIDScheme.RSA_ENCRYPTION.value)
                esSignatureAlgorithms.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
                esSignatureAlgorithms.add(OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value)
                esSignatureAlgorithms.add(OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value)
                certificatesJsonObjects.add(
                    CertificateJsonObject(
                        slot = CertificateSlot.ES.value,
                        certIndex = CertificateIndex.ES.value,
                        certData = certificateBase64,
                        isQualified = false,
                        supportedSchemes = esSignatureAlgorithms
                    )
                )
            }
            CertificateType.ENC -> {
                // ENC lists only the plain RSA encryption OID.
                val encSignatureAlgorithms = mutableListOf<String>()
                encSignatureAlgorithms.add(OIDScheme.RSA_ENCRYPTION.value)
                certificatesJsonObjects.add(
                    CertificateJsonObject(
                        slot = CertificateSlot.ENC.value,
                        certIndex = CertificateIndex.ENC.value,
                        certData = certificateBase64,
                        isQualified = false,
                        supportedSchemes = encSignatureAlgorithms
                    )
                )
            }
            else -> {
                // Do nothing
            }
        }
        val certificatesJsonObject = CertificatesJsonObject(
            certificates = certificatesJsonObjects
        )
        // Serialized with default Gson settings, using a new Gson instance on each call.
        return Gson().toJson(certificatesJsonObject)
    }

    /**
     * Multi-certificate counterpart of getCertificateJson. Each non-null array adds one entry, in
     * QES, ES, ENC order, with the same slot, index, qualified flag and schemes that
     * getCertificateJson uses for that type, so scheme changes must be made in both methods.
     * Example: if only esCertBytes is non-null, the result is a one-element list holding the ES
     * entry.
     */
    fun getCertificatesJson(
        qesCertBytes: ByteArray?,
        esCertBytes: ByteArray?,
        encCertBytes: ByteArray?,
        cardProfile: CardProfile
    ): String {
        // Entries whose bytes are null are left out entirely rather than written with empty data.
        val certificatesJsonObjects = mutableListOf<CertificateJsonObject>()
        qesCertBytes?.let { certificateBytes ->
            val certificateBase64 = Base64.encodeToString(certificateBytes, Base64.NO_WRAP)
            val qesSignatureAlgorithms = mutableListOf<String>()
            when (cardProfile.cardProfileType) {
                CardProfileType.CARD_OS -> {
                    qesSignatureAlgorithms.add(OIDScheme.RSA_ENCRYPTION.value)
                    qesSignatureAlgorithms.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
                    qesSignatureAlgorithms.add(OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value)
                    qesSignatureAlgorithms.add(OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value)
                }
                CardProfileType.COSMO -> {
                    qesSignatureAlgorithms.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
                }
                else -> {
                    // Do nothing
                }
            }
            certificatesJsonObjects.add(
                CertificateJsonObject(
                    slot = CertificateSlot.QES.value,
                    certIndex = CertificateIndex.QES.value,
                    certData = certificateBase64,
                    isQualified = true,
                    supportedSchemes = qesSignatureAlgorithms
                )
            )
        }
        esCertBytes?.let { certificateBytes ->
            val certificateBase64 = Base64.encodeToString(certificateBytes, Base64.NO_WRAP)
            val esSignatureAlgorithms = mutableListOf<String>()
            esSignatureAlgorithms.add(OIDScheme.RSA_ENCRYPTION.value)
            esSignatureAlgorithms.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
            esSignatureAlgorithms.add(OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value)
            esSignatureAlgorithms.add(OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value)
            certificatesJsonObjects.add(
                CertificateJsonObject(
                    slot = CertificateSlot.ES.value,
                    certIndex = CertificateIndex.ES.value,
                    certData = certificateBase64,
                    isQualified = false,
                    supportedSchemes = esSignatureAlgorithms
                )
            )
        }
        encCertBytes?.let { certificateBytes ->
            val certificateBase64 = Base64.encodeToString(certificateBytes, Base64.NO_WRAP)
            val encSignatureAlgorithms = mutableListOf<String>()
            encSignatureAlgorithms.add(OIDScheme.RSA_ENCRYPTION.value)
            certificatesJsonObjects.add(
                CertificateJsonObject(
                    slot = CertificateSlot.ENC.value,
                    certIndex = CertificateIndex.ENC.value,
                    certData = certificateBase64,
                    isQualified = false,
                    supportedSchemes = encSignatureAlgorithms
                )
            )
        }
        val certificatesJsonObject = CertificatesJsonObject(
            certificates = certificatesJsonObjects
        )
        // With all three arrays null this would still serialize an empty list, but
        // getCertificatesResult never reaches that case because it returns its Failure first.
        return Gson().toJson(certificatesJsonObject)
    }
}

/*
 * Reads a single QES, ES or ENC certificate from a card through CardRepository and returns it both
 * as a parsed Certificate and as a JSON description. invoke first selects the card application
 * that the profile's type calls for, then reads the requested certificate's bytes and passes them
 * to getCertificateResult. That method parses the bytes with getCertificate and, only when parsing
 * succeeds, builds the JSON with getCertificateJson from the same raw bytes. A repository Failure
 * from the read is returned as is, and type ALL is rejected before anything is read.
 */
package sk.telvotec.core.interactors.usecase.certificates

import android.util.Base64
import com.google.gson.Gson
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.CertificateSlot
import sk.telvotec.core.data.interactors.params.CertificateType
import sk.telvotec.core.data.interactors.params.GetCertificateParams
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CertificateJsonObject
import sk.telvotec.core.data.interactors.result.CertificateResult
import sk.telvotec.core.data.interactors.result.CertificatesJsonObject
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.CertificateNotFoundException
import sk.telvotec.eidexceptions.UnexpectedException

class GetCertificateUseCaseImpl(
  private val cardRepository: CardRepository
) : GetCertificateUseCase {

  override suspend operator fun invoke(params: GetCertificateParams): Result<CertificateResult> {
    val cardProfile = params.cardProfile
    // The selection must happen before the read below. ICAO profiles read without selecting
    // anything, and a failed COSMO selection is returned straight away.
    when (cardProfile.cardProfileType) {
      CardProfileType.ICAO -> { }
      CardProfileType.COSMO -> {
        when (
          val selectIasQesRes = cardRepository.selectIasQesApp(
            params.cardService,
            params.passportService,
            cardProfile
          )
        ) {
          is Failure -> return selectIasQesRes
          is Success -> { }
        }
      }
      CardProfileType.CARD_OS -> {
        when (
          val selectCertificateApp = cardRepository.selectCertificatesApp(
            params.cardService,
            params.passportService,
            cardProfile
          )
        ) {
          is Failure -> {
            // Card errors other than status word 0x9002 abort the read
            val exception = selectCertificateApp.exception
            // A failure that is not a CardServiceException, or one carrying 0x9002, is dropped,
            // and the certificate read is still attempted.
            if (exception is CardServiceException && exception.sw != 0x9002) {
              return Failure(exception)
            }
          }
          is Success -> { }
        }
      }
    }
    val certificateResponse = when (params.certificateType) {
      // Only one certificate is read per call, so ALL fails here with no card access, and
      // getCertificateJson's ALL branch is never reached from invoke.
      CertificateType.ALL -> return Failure(UnexpectedException("Not valid type: ALL"))
      CertificateType.QES -> cardRepository.getQESCertificate(
          params.cardService,
          params.passportService,
          cardProfile
        )
      CertificateType.ES -> cardRepository.getESCertificate(
          params.cardService,
          params.passportService,
          cardProfile
        )
      CertificateType.ENC -> cardRepository.getENCCertificate(
          params.cardService,
          params.passportService,
          cardProfile
        )
    }
    // The successful value's bytes are the encoded certificate, which is used both for parsing and
    // for the base64 in the JSON.
    return when (certificateResponse) {
      is Failure -> certificateResponse
      is Success -> getCertificateResult(
          certificateType = params.certificateType,
          certificateData = certificateResponse.value.bytes,
          cardProfile = cardProfile
        )
    }
  }

  /**
   * Gives Failure(CertificateNotFoundException) when getCertificate returns null, so a certificate
   * that cannot be parsed never reaches the JSON step.
   */
  fun getCertificateResult(
    certificateType: CertificateType,
    certificateData: ByteArray,
    cardProfile: CardProfile
  ): Result<CertificateResult> {
    val certificate = getCertificate(certificateType, certificateData)
    return when (certificate) {
      null -> Failure(CertificateNotFoundException())
      else -> {
        Success(
          CertificateResult(
            certificate = certificate,
            certificateJson = getCertificateJson(
              certificateType = certificateType,
              certificateData = certificateData,
              cardProfile = cardProfile
            )
          )
        )
      }
    }
  }

  /**
   * Any exception during parsing, including a certificate that is not X509, is caught and turned
   * into null. Attributes missing from the subject keep their initial values.
   */
  fun getCertificate(certificateType: CertificateType, certificateData: ByteArray): Certificate? {
    val certFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE)
    return try {
      val x509Certificate = certFactory.generateCertificate(certificateData.inputStream()) as X509Certificate
      val expirationDate = x509Certificate.notAfter
      // Splitting on every comma gives one "KEY=value" part per attribute, often with leading
      // spaces, which trim later strips.
      val subjectDNList: List<String> =
        x509Certificate.subjectDN.toString().split(",")
      var name = ""
      var givenName = ""
      var surname = ""
      var address = ""
      var locality = ""
      var country = ""
      var personalCode = ""
      // Matching is by substring and the first branch wins, so branch order decides which field a
      // part fills. For example, " L=Bratislava" matches none of the earlier keys, hits L=, and
      // replace plus trim leaves "Bratislava". If an attribute appears twice, the later part
      // overwrites the earlier one.
      subjectDNList.forEach { item ->
        when {
          item.contains("CN=") -> {
            name = item.replace("CN=", "").trim()
          }
          item.contains("GIVENNAME=") -> {
            givenName = item.replace("GIVENNAME=", "").trim()
          }
          item.contains("SURNAME=") -> {
            surname = item.replace("SURNAME=", "").trim()
          }
          item.contains("STREET=") -> {
            address = item.replace("STREET=", "").trim()
          }
          item.contains("L=") -> {
            locality = item.replace("L=", "").trim()
          }
          item.contains("C=") -> {
            country = item.replace("C=", "").trim()
          }
          item.contains("SERIALNUMBER=") -> {
            personalCode = item.replace("SERIALNUMBER=", "").trim()
          }
        }
      }
      Certificate(
        type = certificateType,
        expirationDate = expirationDate,
        fullName = name,
        givenName = givenName,
        surname = surname,
        street = address,
        city = locality,
        country = country,
        serialNumber = personalCode,
        certificateData = certificateData
      )
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Builds a certificates list with at most one entry: a slot, an index, the base64 data, a
   * qualified flag (true only for QES) and the supported algorithm OIDs. The OIDs depend on the
   * type, and for QES also on the profile.
   */
  fun getCertificateJson(
    certificateType: CertificateType,
    certificateData: ByteArray,
    cardProfile: CardProfile
  ): String {
    // NO_WRAP keeps the base64 on one line, so the JSON string holds no line breaks.
    val base64String = Base64.encodeToString(certificateData, Base64.NO_WRAP)
    val certificateObject = arrayListOf<CertificateJsonObject>()
    // Algorithm OIDs: rsaEncryption (.1), sha256/384/512 with RSA (.11/.12/.13)
    when (certificateType) {
      CertificateType.QES -> {
        val keyAlgorithmSet = arrayListOf<String>()
        // For QES, a COSMO profile advertises only SHA-256 with RSA, CARD_OS advertises all four,
        // and ICAO gets an empty scheme list.
        when (cardProfile.cardProfileType) {
          CardProfileType.COSMO -> keyAlgorithmSet.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
          CardProfileType.CARD_OS -> {
            keyAlgorithmSet.add(OIDScheme.RSA_ENCRYPTION.value)
            keyAlgorithmSet.add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
            keyAlgorithmSet.add(OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value)
            keyAlgorithmSet.add(OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value)
          }
          CardProfileType.ICAO -> { }
        }
        certificateObject.add(
          CertificateJsonObject(
            slot = CertificateSlot.QES.value,
            certIndex = CertificateIndex.QES.value,
            certData = base64String,
            isQualified = true,
            supportedSchemes = keyAlgorithmSet
          )
        )
      }

      CertificateType.ES -> {
        val keyAlgorithmSet = arrayListOf<String>().apply {
          add(OIDScheme.RSA_ENCRYPTION.value)
          add(OIDScheme.SHA_256_WITH_RSA_ENCRYPTION.value)
          add(OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value)
          add(OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value)
        }
        certificateObject.add(
          CertificateJsonObject(
            slot = CertificateSlot.ES.value,
            certIndex = CertificateIndex.ES.value,
            certData = base64String,
            isQualified = false,
            supportedSchemes = keyAlgorithmSet
          )
        )
      }
      // ALL adds no entry, so the output would be an empty certificates array.
      CertificateType.ALL -> {
      }
      // An encryption certificate lists only the plain RSA OID and no signature-with-hash schemes.
      CertificateType.ENC -> {
        val keyAlgorithmSet = arrayListOf<String>().apply {
          add(OIDScheme.RSA_ENCRYPTION.value)
        }
        certificateObject.add(
          CertificateJsonObject(
            slot = CertificateSlot.ENC.value,
            certIndex = CertificateIndex.ENC.value,
            certData = base64String,
            isQualified = false,
            supportedSchemes = keyAlgorithmSet
          )
        )
      }
    }
    val certificatesData = CertificatesJsonObject(
      certificates = certificateObject
    )
    // Gson names the JSON keys after the fields of CertificatesJsonObject and
    // CertificateJsonObject.
    return Gson().toJson(certificatesData)
  }

  companion object {
    /**
     * The standard name that CertificateFactory.getInstance takes for X.509 parsing.
     */
    const val CERTIFICATE_TYPE = "X.509"
  }
}

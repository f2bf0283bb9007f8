/*
 * Exposes smart-card operations to the rest of the app through the CardRepository contract and
 * hands almost every call straight to the injected CardApiService with its arguments unchanged.
 * Most methods take the same trio of CardService, PassportService and CardProfile and return the
 * service's Result without touching it. Five methods reshape a successful result before returning
 * it: three turn the first response byte into an Int key ID, and two run the payload through
 * StringUtils parsers. A Failure from the service is always returned as it came.
 */
package sk.telvotec.core.interactors.repository

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.DGResult
import sk.telvotec.core.interactors.card.service.CardApiService
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.StringUtils
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * The cardApiService is the only dependency and the only state this class holds. Each call reaches
 * the card through it, so this repository has no caching, retry or sequencing of its own.
 */
class CardRepositoryImpl(private val cardApiService: CardApiService) :
    CardRepository {
    /**
     * The old PIN and the new PIN are forwarded in that order. This layer neither compares them
     * nor checks their length, and it does not read or clear either SecureString.
     */
    override suspend fun changeBOK(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        oldPin: SecureString,
        newPin: SecureString
    ): Result<ResponseAPDU> = cardApiService.changeBOK(cardService, passportService, profile, oldPin, newPin)

    /**
     * The explicit variant takes one PIN instead of an old and new pair. Which PIN it is, and how
     * the card treats it, is decided entirely by the service.
     */
    override suspend fun changeBOKExplicit(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        pin: SecureString
    ): Result<ResponseAPDU> = cardApiService.changeBOKExplicit(cardService, passportService, profile, pin)

    override suspend fun changeKEP(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        oldPin: SecureString,
        newPin: SecureString
    ): Result<ResponseAPDU> = cardApiService.changeKEP(cardService, passportService, profile, oldPin, newPin)

    override suspend fun changeKEPExplicit(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        pin: SecureString
    ): Result<ResponseAPDU> = cardApiService.changeKEPExplicit(cardService, passportService, profile, pin)

    /**
     * PUK has only the explicit single-value form here, with no old-and-new variant like BOK and
     * KEP.
     */
    override suspend fun changePUKExplicit(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        pin: SecureString
    ): Result<ResponseAPDU> = cardApiService.changePUKExplicit(cardService, passportService, profile, pin)

    /**
     * The raw ResponseAPDU is returned, so the caller reads the status word to decide whether BOK
     * is activated.
     */
    override suspend fun checkBOKActivated(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.checkBOKActivated(cardService, passportService, profile)

    /**
     * With no declared return type, this and the other key builders inherit whatever type the
     * service returns, so a change to the service's signature changes this method's signature too.
     */
    override suspend fun createCANKey(code: SecureString) = cardApiService.createCANKey(code)

    /**
     * The document number and both dates are passed as given, with no formatting or validation at
     * this layer.
     */
    override suspend fun createMRZKey(docNumber: String, birthDate: String, expiryDate: String) =
        cardApiService.createMRZKey(docNumber, birthDate, expiryDate)

    override suspend fun createPINKey(pin: SecureString) = cardApiService.createPINKey(pin)

    override suspend fun createPUKKey(puk: SecureString) = cardApiService.createPUKKey(puk)

    /**
     * The data is forwarded as raw bytes, and the decrypted result comes back inside the
     * ResponseAPDU.
     */
    override suspend fun decryptData(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        data: ByteArray
    ): Result<ResponseAPDU> = cardApiService.decryptData(cardService, passportService, profile, data)

    /**
     * Only the CardService is needed here. The APDUs are strings in list order, and their
     * execution and error handling belong to the service.
     */
    override suspend fun executeAPDUList(cardService: CardService, apduList: List<String>) =
        cardApiService.executeAPDUList(cardService, apduList)

    override suspend fun executeCVCChain(passportService: PassportService, profile: CardProfile) =
        cardApiService.executeCVCChain(passportService, profile)

    override suspend fun generalAuthenticate(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.generalAuthenticate(cardService, passportService, profile)

    override suspend fun getBOKStatus(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getBOKStatus(cardService, passportService, profile)

    /**
     * Needs only the CardService, and yields the CardProfile that most other methods then require.
     */
    override suspend fun getCardProfile(cardService: CardService) = cardApiService.getCardProfile(cardService)

    /**
     * On Success, the service's value is replaced by what StringUtils.parseCardTypeInfoUrl
     * returns. The when is used as an expression, so Success and Failure together must cover every
     * Result.
     */
    override suspend fun getCardTypeInfoUrl(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<String> =
        when (val result = cardApiService.getCardTypeInfo(cardService, passportService, profile)) {
            is Success -> Success(StringUtils.parseCardTypeInfoUrl(result.value))
            is Failure -> result
        }

    override suspend fun getENCCertificate(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getENCCertificate(cardService, passportService, profile)

    /**
     * On Success, only byte 0 of the response data is kept and widened with toInt, which extends
     * the sign: 0x05 gives 5, but 0x85 gives -123. Later bytes are ignored and the status word is
     * not examined here. An empty data array makes the index access throw rather than yield a
     * Failure.
     */
    override suspend fun getENCKeyID(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<Int> =
        when (val result = cardApiService.getENCKeyID(cardService, passportService, profile)) {
            is Success -> Success(result.value.data[0].toInt())
            is Failure -> result
        }

    /**
     * The certificate comes back as the raw ResponseAPDU with no parsing here.
     */
    override suspend fun getESCertificate(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getESCertificate(cardService, passportService, profile)

    /**
     * Derives its key ID the same way as getENCKeyID, from byte 0 of the data with sign extension,
     * so the same one-byte precondition holds.
     */
    override suspend fun getESKeyID(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<Int> =
        when (val result = cardApiService.getESKeyID(cardService, passportService, profile)) {
            is Success -> Success(result.value.data[0].toInt())
            is Failure -> result
        }

    override suspend fun getEfCardSecurity(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getEfCardSecurity(cardService, passportService, profile)

    override suspend fun getKEPStatus(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getKEPStatus(cardService, passportService, profile)

    override suspend fun getPUKStatus(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getPUKStatus(cardService, passportService, profile)

    override suspend fun getQESCertificate(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.getQESCertificate(cardService, passportService, profile)

    /**
     * Same first-byte derivation as the ENC and ES key ID methods, applied to the QES response.
     */
    override suspend fun getQESKeyID(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<Int> =
        when (val result = cardApiService.getQESKeyID(cardService, passportService, profile)) {
            is Success -> Success(result.value.data[0].toInt())
            is Failure -> result
        }

    /**
     * On Success, the service value is replaced by the string from StringUtils.parseTrustPoints,
     * and a Failure passes through untouched.
     */
    override suspend fun getTrustPoints(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<String> =
        when (val result = cardApiService.getTrustPoints(cardService, passportService, profile)) {
            is Success -> Success(StringUtils.parseTrustPoints(result.value))
            is Failure -> result
        }

    /**
     * This overload carries a key ID, while the one below omits it. Kotlin picks between them by
     * the argument list, and both forward to the matching service overload.
     */
    override suspend fun mseSetAT(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        keyID: Int
    ): Result<ResponseAPDU> = cardApiService.mseSetAT(cardService, passportService, profile, keyID)

    override suspend fun mseSetAT(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.mseSetAT(cardService, passportService, profile)

    /**
     * keyID is an Int, the same type the get*KeyID methods return, and is forwarded without range
     * checks.
     */
    override suspend fun mseSetCT(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        keyID: Int
    ): Result<ResponseAPDU> = cardApiService.mseSetCT(cardService, passportService, profile, keyID)

    /**
     * As with mseSetCT, keyID goes to the service unchanged.
     */
    override suspend fun mseSetDST(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        keyID: Int
    ): Result<ResponseAPDU> = cardApiService.mseSetDST(cardService, passportService, profile, keyID)

    override suspend fun mseSetRestoreDecrypt(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.mseSetRestoreDecrypt(cardService, passportService, profile)

    override suspend fun mseSetRestoreSign(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.mseSetRestoreSign(cardService, passportService, profile)

    /**
     * The two coordinate arrays are forwarded in positional order, so swapping the caller's
     * arguments would swap them at the service as well.
     */
    override suspend fun performChipAuthentication(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray
    ): Result<ResponseAPDU> = cardApiService.performChipAuthentication(
        cardService,
        passportService,
        profile,
        cardKeyPukX,
        cardKeyPukY
    )

    /**
     * Unlike most calls here, this one takes only the PassportService and no CardService or
     * CardProfile. The key and returnIdPICC go to the service unchanged.
     */
    override suspend fun performPace(passportService: PassportService, key: PACEKeySpec, returnIdPICC: Boolean) =
        cardApiService.performPace(passportService, key, returnIdPICC)

    /**
     * Like performPace, this takes only the PassportService, and it returns the data-group result
     * as a DGResult rather than a ResponseAPDU.
     */
    override suspend fun readDataGroups(passportService: PassportService): Result<DGResult> =
        cardApiService.readDataGroups(passportService)

    /**
     * The service's response is returned as is, with nothing done here to the session afterwards.
     */
    override suspend fun resetSecureMessaging(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.resetSecureMessaging(cardService, passportService, profile)

    override suspend fun revokeBOKAccessRight(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.revokeBOKAccessRight(cardService, passportService, profile)

    /**
     * This and the following select methods share one shape, forwarding the trio and returning the
     * card's raw response. They differ only in which service method they reach.
     */
    override suspend fun selectCertificatesApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectCertificatesApp(cardService, passportService, profile)

    override suspend fun selectEfATRFile(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectEfATRFile(cardService, passportService, profile)

    override suspend fun selectEidApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectEidApp(cardService, passportService, profile)

    override suspend fun selectEidISApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectEidISApp(cardService, passportService, profile)

    override suspend fun selectEsApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectEsApp(cardService, passportService, profile)

    override suspend fun selectIasQesApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectIasQesApp(cardService, passportService, profile)

    override suspend fun selectMasterFile(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectMasterFile(cardService, passportService, profile)

    override suspend fun selectQesApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.selectQesApp(cardService, passportService, profile)

    /**
     * The PIN is forwarded unchanged, and the card's verdict is left in the returned status word.
     */
    override suspend fun sigZepVerifyPin(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        pin: SecureString
    ): Result<ResponseAPDU> = cardApiService.sigZepVerifyPin(cardService, passportService, profile, pin)

    /**
     * hash is passed on as raw bytes. Nothing here encodes or decodes it, and index and
     * scheme are forwarded unchanged.
     */
    override suspend fun signDataCDS(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        index: CertificateIndex,
        scheme: OIDScheme,
        hash: ByteArray
    ): Result<ResponseAPDU> = cardApiService.signDataCDS(
        cardService,
        passportService,
        profile,
        index,
        scheme,
        hash
    )

    /**
     * Unlike signDataCDS, whose input is named hash, this takes data. Both forward index, scheme
     * and bytes unchanged, so any hashing or padding happens beyond this class.
     */
    override suspend fun signDataIA(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        index: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray
    ): Result<ResponseAPDU> = cardApiService.signDataIA(
        cardService,
        passportService,
        profile,
        index,
        scheme,
        data
    )

    /**
     * Forwards the trio and returns the card's response without inspecting it.
     */
    override suspend fun test(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.test(cardService, passportService, profile)

    /**
     * unblockBOK needs a PUK, whereas unblockKEP below takes no secret at all.
     */
    override suspend fun unblockBOK(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        puk: SecureString
    ): Result<ResponseAPDU> = cardApiService.unblockBOK(cardService, passportService, profile, puk)

    override suspend fun unblockKEP(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile
    ): Result<ResponseAPDU> = cardApiService.unblockKEP(cardService, passportService, profile)

    override suspend fun verifyBOK(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        pin: SecureString
    ): Result<ResponseAPDU> = cardApiService.verifyBOK(cardService, passportService, profile, pin)

    /**
     * The KEP check takes a PIN named qesPin, while the BOK check above takes pin. Both are
     * forwarded untouched.
     */
    override suspend fun verifyKEP(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        qesPin: SecureString
    ): Result<ResponseAPDU> = cardApiService.verifyKEP(cardService, passportService, profile, qesPin)

    /**
     * The PUK is verified by the service alone, and the result comes back as the raw ResponseAPDU.
     */
    override suspend fun verifyPUK(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        puk: SecureString
    ): Result<ResponseAPDU> = cardApiService.verifyPUK(cardService, passportService, profile, puk)

}

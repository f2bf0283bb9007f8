/*
 * Adapts CardApi card operations into suspend functions that return Result: PIN reference changes,
 * status checks and unblocking, PACE key creation and PACE, application and file selection, MSE
 * setup, signing, decryption and certificate reads. Each override takes the value the operation
 * needs from the CardProfile, such as a PIN reference ID, a certificate file ID, a P1 byte or MSE
 * data. It passes that value, with the caller's CardService and PassportService, to the matching
 * CardApi method. The class keeps no state of its own besides api, so any order between calls,
 * such as selecting an application before verifying a PIN, is left to the caller and to CardApi.
 */
package sk.telvotec.core.interactors.card.service

import android.nfc.TagLostException
import java.io.EOFException
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.AccessDeniedException
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import sk.telvotec.base.base.interactor.BaseCardService
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.DGResult
import sk.telvotec.core.interactors.card.api.CardApi
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.helpers.NfcCommunicationHelper
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.CertificateNotFoundException

/**
 * Thin adapter over CardApi that wraps each call's outcome in a Result. Most methods go through
 * callApi from BaseCardService. The certificate reads and PACE use their own try/catch on
 * appDispatchers.IO instead, so that specific failures can be mapped. Reference IDs, file IDs and
 * P1 values come from the CardProfile, so differences between card variants stay in the profile,
 * not here.
 */
class CardApiServiceImpl(appDispatchers: AppDispatchers, val api: CardApi) :
    BaseCardService(appDispatchers), CardApiService {
    /**
     * Changes the PIN under the profile's PINAuthID reference from pin to pinNew. changeKEP makes
     * the same changeReference call with PINSigID, so the two differ only in the reference ID they
     * pass.
     */
    override suspend fun changeBOK(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, pin: SecureString, pinNew: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.changeReference(
                cardService,
                passportService,
                cardProfile,
                cardProfile.PINAuthID,
                pin,
                pinNew
            )
        }

    /**
     * Sets a new value for the PINAuthID reference without taking the current PIN.
     * changeKEPExplicit and changePUKExplicit make the same CardApi call with PINSigID and PUKID.
     */
    override suspend fun changeBOKExplicit(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, pinNew: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.changeReferenceExplicit(
                cardService,
                passportService,
                cardProfile,
                cardProfile.PINAuthID,
                pinNew
            )
        }

    override suspend fun changeKEP(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, pin: SecureString, pinNew: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.changeReference(
                cardService,
                passportService,
                cardProfile,
                cardProfile.PINSigID,
                pin,
                pinNew
            )
        }

    override suspend fun changeKEPExplicit(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, pinNew: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.changeReferenceExplicit(
                cardService,
                passportService,
                cardProfile,
                cardProfile.PINSigID,
                pinNew
            )
        }

    /**
     * In this class the PUKID reference is changed only through this explicit variant; no
     * changeReference call uses PUKID.
     */
    override suspend fun changePUKExplicit(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, pinNew: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.changeReferenceExplicit(
                cardService,
                passportService,
                cardProfile,
                cardProfile.PUKID,
                pinNew
            )
        }

    /**
     * Passes only the connection and the profile, so CardApi.checkBOKActivated decides which
     * reference it checks. getBOKStatus, by contrast, names PINAuthID itself.
     */
    override suspend fun checkBOKActivated(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.checkBOKActivated(cardService, passportService, cardProfile)
        }

    /**
     * The four key factories take no card connection. They only build a PACEKeySpec from the
     * secret, and PACEKeySpec is the type performPace takes.
     */
    override suspend fun createCANKey(securePin: SecureString): Result<PACEKeySpec> =
        callApi {
            api.createCANKey(securePin)
        }

    /**
     * The MRZ key is built from three plain Strings, not SecureString values. Nothing here checks
     * their format; that is left to CardApi.createMRZKey.
     */
    override suspend fun createMRZKey(
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String
    ): Result<PACEKeySpec> =
        callApi {
            api.createMRZKey(documentNumber, dateOfBirth, dateOfExpiry)
        }

    override suspend fun createPINKey(securePin: SecureString): Result<PACEKeySpec> =
        callApi {
            api.createPINKey(securePin)
        }

    override suspend fun createPUKKey(securePin: SecureString): Result<PACEKeySpec> =
        callApi {
            api.createPUKKey(securePin)
        }

    /**
     * The data bytes are forwarded unchanged. No MSE command is sent from here, so any preparation
     * such as mseSetRestoreDecrypt is a separate call made by the caller.
     */
    override suspend fun decryptData(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile,
        data: ByteArray
    ): Result<ResponseAPDU> =
        callApi {
            api.decryptData(cardService, passportService, cardProfile, data)
        }

    /**
     * Unlike most methods here, this one needs neither a profile nor a PassportService. It sends a
     * list of command strings and returns a list of strings, with the encoding defined by
     * CardApi.executeAPDUList.
     */
    override suspend fun executeAPDUList(
        cardService: CardService,
        commands: List<String>
    ): Result<List<String>> =
        callApi {
            api.executeAPDUList(cardService, commands)
        }

    /**
     * Takes the PassportService and the profile but no CardService.
     */
    override suspend fun executeCVCChain(
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.executeCVCChain(passportService, cardProfile)
        }

    override suspend fun generalAuthenticate(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.generalAuthenticate(cardService, passportService, cardProfile)
        }

    /**
     * getBOKStatus and getPUKStatus both call getPINStatus, with PINAuthID and PUKID. The KEP
     * status goes through verify instead; see getKEPStatus.
     */
    override suspend fun getBOKStatus(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getPINStatus(cardService, passportService, cardProfile, cardProfile.PINAuthID)
        }

    /**
     * Needs only the CardService and no CardProfile. Every method that uses reference IDs, file
     * IDs or P1 values takes a CardProfile, which is the type this method returns.
     */
    override suspend fun getCardProfile(cardService: CardService): Result<CardProfile> =
        callApi {
            api.getCardProfile(cardService)
        }

    override suspend fun getCardTypeInfo(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getCardTypeInfo(cardService, passportService, cardProfile)
        }

    /**
     * Reads the certificate file named by encCertificateFileId. It does not use callApi; it
     * switches to appDispatchers.IO and catches every Exception itself, so three cases get their
     * own Failure, tried in the order of the when below. getESCertificate and getQESCertificate
     * repeat this block for autCertificateFileId and sigZepCertificateFileId, so any change to the
     * mapping must be made in all three.
     */
    override suspend fun getENCCertificate(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        withContext(appDispatchers.IO) {
            try {
                // Success wraps the ResponseAPDU from getCertificate as it is; this method does no
                // status word check of its own.
                Success(api.getCertificate(cardService, passportService, cardProfile.encCertificateFileId))
            } catch (e: Exception) {
                // The first two type checks use what AppUtils.getRootCause returns, not e. For
                // example, if getCertificate throws an exception for which getRootCause returns an
                // EOFException, the result is Failure(CertificateNotFoundException(thatEOF)) and
                // not a failure carrying the outer exception.
                val exception = AppUtils.getRootCause(e)
                when {
                    // A lost tag is checked first and returned as it is. So if the root cause is a
                    // TagLostException and e is an AccessDeniedException, the result is still the
                    // tag failure, never the response-code mapping.
                    exception is TagLostException -> Failure(exception)
                    exception is EOFException -> Failure(CertificateNotFoundException(exception))
                    // This branch tests e itself, not its root cause, and the failure carries the
                    // value NfcCommunicationHelper.checkResponseCode returns for e. Any other
                    // exception falls through to Failure with the original e, not the root cause.
                    e is AccessDeniedException -> Failure(NfcCommunicationHelper.checkResponseCode(e))
                    else -> Failure(e)
                }
            }
        }

    /**
     * The P1 byte differs per key and comes from the profile: ENCKeyIDP1 here, ESKeyIDP1 and
     * QESKeyIDP1 in the ES and QES variants.
     */
    override suspend fun getENCKeyID(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getKeyID(cardService, passportService, cardProfile, cardProfile.ENCKeyIDP1)
        }

    /**
     * Same flow and exception mapping as getENCCertificate, but for the file at
     * autCertificateFileId.
     */
    override suspend fun getESCertificate(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        withContext(appDispatchers.IO) {
            try {
                Success(api.getCertificate(cardService, passportService, cardProfile.autCertificateFileId))
            } catch (e: Exception) {
                val exception = AppUtils.getRootCause(e)
                when {
                    exception is TagLostException -> Failure(exception)
                    exception is EOFException -> Failure(CertificateNotFoundException(exception))
                    e is AccessDeniedException -> Failure(NfcCommunicationHelper.checkResponseCode(e))
                    else -> Failure(e)
                }
            }
        }

    override suspend fun getESKeyID(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getKeyID(cardService, passportService, cardProfile, cardProfile.ESKeyIDP1)
        }

    /**
     * Goes through callApi like the other plain reads, so the certificate-specific exception
     * mapping is not applied here.
     */
    override suspend fun getEfCardSecurity(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getEfCardSecurity(cardService, passportService, cardProfile)
        }

    /**
     * Unlike getBOKStatus and getPUKStatus, this uses the verify overload with PINSigID and no PIN
     * instead of getPINStatus. The status comes back in whatever APDU that call returns.
     */
    override suspend fun getKEPStatus(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.verify(cardService, passportService, cardProfile, cardProfile.PINSigID)
        }

    override suspend fun getPUKStatus(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getPINStatus(cardService, passportService, cardProfile, cardProfile.PUKID)
        }

    /**
     * Same flow and exception mapping as getENCCertificate, for the file at
     * sigZepCertificateFileId.
     */
    override suspend fun getQESCertificate(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        withContext(appDispatchers.IO) {
            try {
                Success(api.getCertificate(cardService, passportService, cardProfile.sigZepCertificateFileId))
            } catch (e: Exception) {
                val exception = AppUtils.getRootCause(e)
                when {
                    exception is TagLostException -> Failure(exception)
                    exception is EOFException -> Failure(CertificateNotFoundException(exception))
                    e is AccessDeniedException -> Failure(NfcCommunicationHelper.checkResponseCode(e))
                    else -> Failure(e)
                }
            }
        }

    override suspend fun getQESKeyID(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getKeyID(cardService, passportService, cardProfile, cardProfile.QESKeyIDP1)
        }

    override suspend fun getTrustPoints(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.getTrustPoints(cardService, passportService, cardProfile)
        }

    /**
     * Of the two mseSetAT overloads, this one gets the MSE data for keyID from getMSESetATData;
     * the next one uses the profile's fixed MSESetATData. mseSetCT and mseSetDST exist only in the
     * keyID form.
     */
    override suspend fun mseSetAT(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, keyID: Int
    ): Result<ResponseAPDU> =
        callApi {
            api.mseSetAT(cardService, passportService, cardProfile, cardProfile.getMSESetATData(keyID))
        }

    override suspend fun mseSetAT(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.mseSetAT(cardService, passportService, cardProfile, cardProfile.MSESetATData)
        }

    override suspend fun mseSetCT(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, keyID: Int
    ): Result<ResponseAPDU> =
        callApi {
            api.mseSetCT(cardService, passportService, cardProfile, cardProfile.getMSESetCTData(keyID))
        }

    override suspend fun mseSetDST(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, keyID: Int
    ): Result<ResponseAPDU> =
        callApi {
            api.mseSetDST(cardService, passportService, cardProfile, cardProfile.getMSESetDSTData(keyID))
        }

    /**
     * Both restore variants pass only the connection and the profile, with no keyID or data.
     */
    override suspend fun mseSetRestoreDecrypt(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.mseSetRestoreDecrypt(cardService, passportService, cardProfile)
        }

    override suspend fun mseSetRestoreSign(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.mseSetRestoreSign(cardService, passportService, cardProfile)
        }

    /**
     * cardKeyPukX and cardKeyPukY are forwarded unchanged as two separate arrays.
     */
    override suspend fun performChipAuthentication(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile,
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray
    ): Result<ResponseAPDU> =
        callApi {
            api.performChipAuthentication(cardService, passportService, cardProfile, cardKeyPukX, cardKeyPukY)
        }

    /**
     * Takes a PACEKeySpec of the kind the create*Key methods build, and forwards returnIdPICC
     * unchanged. Like the certificate reads, it bypasses callApi and catches exceptions itself on
     * appDispatchers.IO so it can map them.
     */
    override suspend fun performPace(
        passportService: PassportService,
        paceKeySpec: PACEKeySpec,
        returnIdPICC: Boolean
    ): Result<ResponseAPDU> =
        withContext(appDispatchers.IO) {
            try {
                Success(api.performPace(passportService, paceKeySpec, returnIdPICC))
            } catch (e: Exception) {
                // Tag loss is checked on the root cause, but the CardServiceException test uses e.
                // An EOFException gets no special case here and ends as Failure(e).
                val exception = AppUtils.getRootCause(e)
                when {
                    exception is TagLostException -> Failure(exception)
                    // jmrtd reports a refused PACE as a CardServiceException carrying the card's
                    // status word.
                    e is CardServiceException -> {
                        Failure(NfcCommunicationHelper.checkResponseCode(e))
                    }
                    else -> Failure(e)
                }
            }
        }

    /**
     * Needs only the PassportService; the DGResult is built entirely by CardApi.readDataGroups.
     */
    override suspend fun readDataGroups(passportService: PassportService): Result<DGResult> =
        callApi {
            api.readDataGroups(passportService)
        }

    override suspend fun resetSecureMessaging(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.resetSecureMessaging(cardService, passportService, cardProfile)
        }

    /**
     * Revokes only for PINAuthID; this class has no KEP or PUK counterpart.
     */
    override suspend fun revokeBOKAccessRight(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.revokeAccessRight(cardService, passportService, cardProfile, cardProfile.PINAuthID)
        }

    /**
     * Each select method passes the connection and the profile to the matching CardApi select
     * call. The result goes through callApi with no mapping of its own.
     */
    override suspend fun selectCertificatesApp(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectCertificatesApp(cardService, passportService, cardProfile)
        }

    override suspend fun selectEfATRFile(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectEfATRFile(cardService, passportService, cardProfile)
        }

    override suspend fun selectEidApp(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectEidApp(cardService, passportService, cardProfile)
        }

    override suspend fun selectEidISApp(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectEidISApp(cardService, passportService, cardProfile)
        }

    override suspend fun selectEsApp(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectEsApp(cardService, passportService, cardProfile)
        }

    override suspend fun selectIasQesApp(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectIasQesApp(cardService, passportService, cardProfile)
        }

    override suspend fun selectMasterFile(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectMasterFile(cardService, passportService, cardProfile)
        }

    override suspend fun selectQesApp(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.selectQesApp(cardService, passportService, cardProfile)
        }

    /**
     * Verifies PINSigID with pin as verifyKEP does, but passes false where verifyBOK, verifyKEP
     * and verifyPUK pass true.
     */
    override suspend fun sigZepVerifyPin(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, pin: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.verify(cardService, passportService, cardProfile, cardProfile.PINSigID, false, pin)
        }

    /**
     * signDataCDS and signDataIA take the same arguments and differ only in the CardApi method
     * they call. certificateIndex, scheme and data are forwarded unchanged.
     */
    override suspend fun signDataCDS(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, certificateIndex: CertificateIndex,
        scheme: OIDScheme, data: ByteArray
    ): Result<ResponseAPDU> =
        callApi {
            api.signDataCDS(cardService, passportService, cardProfile, certificateIndex, scheme, data)
        }

    override suspend fun signDataIA(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, certificateIndex: CertificateIndex,
        scheme: OIDScheme, data: ByteArray
    ): Result<ResponseAPDU> =
        callApi {
            api.signDataIA(cardService, passportService, cardProfile, certificateIndex, scheme, data)
        }

    override suspend fun test(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.test(cardService, passportService, cardProfile)
        }

    /**
     * Resets the PINAuthID retry counter and sets newPIN in the same call. unblockKEP instead uses
     * resetRetryCounter with PINSigID and takes no new value, so the two unblock paths differ in
     * what they send.
     */
    override suspend fun unblockBOK(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, newPIN: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.resetRetryCounterWithChange(
                cardService,
                passportService,
                cardProfile,
                cardProfile.PINAuthID,
                newPIN
            )
        }

    override suspend fun unblockKEP(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile
    ): Result<ResponseAPDU> =
        callApi {
            api.resetRetryCounter(cardService, passportService, cardProfile, cardProfile.PINSigID)
        }

    /**
     * verifyBOK, verifyKEP and verifyPUK all pass true as the flag and differ only in the
     * reference ID: PINAuthID, PINSigID and PUKID.
     */
    override suspend fun verifyBOK(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, secureBok: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.verify(cardService, passportService, cardProfile, cardProfile.PINAuthID, true, secureBok)
        }

    override suspend fun verifyKEP(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, secureKep: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.verify(cardService, passportService, cardProfile, cardProfile.PINSigID, true, secureKep)
        }

    override suspend fun verifyPUK(
        cardService: CardService,
        passportService: PassportService,
        cardProfile: CardProfile, securePuk: SecureString
    ): Result<ResponseAPDU> =
        callApi {
            api.verify(cardService, passportService, cardProfile, cardProfile.PUKID, true, securePuk)
        }

}

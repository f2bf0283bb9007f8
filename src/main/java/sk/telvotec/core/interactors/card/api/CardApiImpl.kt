/*
 * Wraps smart-card operations for NFC identity cards as ISO 7816 commands and jmrtd calls, behind
 * the CardApi interface. Most methods fill CLA, INS, P1, P2 and the data field from a CardProfile,
 * send them through NfcCommunicationHelper.executeAPDU with both the raw CardService and the
 * PassportService, and return the card's ResponseAPDU unchanged. File reads go through jmrtd file
 * systems, and both PACE and the PIN-status query first parse EF.CardAccess to find a PACEInfo.
 * The class keeps no state. Secure messaging lives in the PassportService: performPace sets up its
 * wrapper, readEfBytes copies it for raw reads, and resetSecureMessaging removes it.
 */
package sk.telvotec.core.interactors.card.api

import android.util.Base64
import net.sf.scuba.smartcards.CardFileInputStream
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.BACKey
import org.jmrtd.DefaultFileSystem
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.protocol.EACTAProtocol
import org.jmrtd.protocol.ReadBinaryAPDUSender
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.DGResult
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.helpers.NfcCommunicationHelper
import sk.telvotec.core.utils.profiles.CardProfile

/**
 * Holds no fields, so one instance can serve any number of cards; all per-card state travels in
 * the CardService, PassportService and CardProfile arguments.
 */
internal class CardApiImpl : CardApi {

    /**
     * CHANGE REFERENCE DATA (INS 0x24): P1 comes from the profile and P2 is the caller's PIN
     * reference, with the old and new PIN together in one data field.
     */
    override suspend fun changeReference(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
        oldPin: SecureString,
        newPin: SecureString,
    ): ResponseAPDU {
        // A null text becomes an empty string, so a missing old PIN leaves only the new PIN's
        // bytes in the command.
        val oldPinValue: String = oldPin.text ?: ""
        val newPinValue: String = newPin.text ?: ""
        // The two PINs are joined with no separator or length prefix; old "1234" and new "567890"
        // give the 10 ASCII bytes "1234567890", so the card must know where one ends.
        val dataField: ByteArray =
            oldPinValue.toByteArray(charset("US-ASCII")) + newPinValue.toByteArray(charset("US-ASCII"))
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x24,
            p1 = profile.changePINP1,
            p2 = reference,
            data = dataField
        )
    }

    /**
     * Same INS 0x24 as changeReference but with the explicit-change P1 from the profile and only
     * one PIN in the data field.
     */
    override suspend fun changeReferenceExplicit(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
        pin: SecureString,
    ): ResponseAPDU {
        val pinNonNull: String = pin.text ?: ""
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x24,
            p1 = profile.changePINExplicitP1,
            p2 = reference,
            data = pinNonNull.toByteArray(charset("US-ASCII"))
        )
    }

    /**
     * READ RECORD (INS 0xB2) with record and file chosen by the profile, asking for up to 256
     * bytes. toByte().toInt() sign-extends, so 0xB2 is passed as -78, whose low byte is still
     * 0xB2.
     */
    override suspend fun checkBOKActivated(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xB2.toByte().toInt(),
            p1 = profile.BOKActivatedP1,
            p2 = profile.BOKActivatedP2,
            le = 256
        )
    }

    /**
     * The four key builders below only wrap secrets in jmrtd PACEKeySpec objects and send nothing
     * to the card; the result is meant for performPace.
     */
    override suspend fun createCANKey(securePin: SecureString): PACEKeySpec {
        return PACEKeySpec.createCANKey(securePin.text)
    }

    override suspend fun createMRZKey(
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String,
    ): PACEKeySpec {
        // jmrtd builds an MRZ key from a BACKey, so the three MRZ fields are bundled into one
        // before conversion.
        return PACEKeySpec.createMRZKey(BACKey(documentNumber, dateOfBirth, dateOfExpiry))
    }

    override suspend fun createPINKey(securePin: SecureString): PACEKeySpec {
        return PACEKeySpec.createPINKey(securePin.text)
    }

    override suspend fun createPUKKey(securePin: SecureString): PACEKeySpec {
        return PACEKeySpec.createPUKKey(securePin.text)
    }

    /**
     * PERFORM SECURITY OPERATION (INS 0x2A) with the profile's decrypt P1/P2. The profile reshapes
     * the ciphertext into the data field, and le 65536 asks for up to the extended-length maximum
     * of returned bytes.
     */
    override suspend fun decryptData(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        data: ByteArray,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x2A,
            p1 = profile.decryptP1,
            p2 = profile.decryptP2,
            data = profile.getDecryptData(data),
            le = 65536
        )
    }

    /**
     * Sends caller-supplied raw commands, each given as Base64 without line breaks, and returns
     * the raw responses in the same order and count, also Base64. An empty list returns an empty
     * list without touching the card.
     */
    override suspend fun executeAPDUList(
        cardService: CardService,
        apduList: List<String>,
    ): List<String> {
        val responseList: MutableList<String> = mutableListOf()
        for (apdu in apduList) {
            // Status words are not checked here, so an error response is returned to the caller
            // like any other. Malformed Base64 makes Base64.decode throw, and the responses
            // gathered so far are lost.
            val responseApdu: ResponseAPDU =
                NfcCommunicationHelper.executeAPDUWithoutResponseCheck(
                    cardService = cardService,
                    data = Base64.decode(apdu, Base64.NO_WRAP)
                )
            // The whole response, data plus the two status bytes, is encoded.
            responseList.add(Base64.encodeToString(responseApdu.bytes, Base64.NO_WRAP))
        }
        return responseList
    }

    /**
     * Reads the profile's CVCA file through the passport service's own stream and wraps its bytes
     * as a ResponseAPDU, so the file's last two bytes are what sw reports.
     */
    override suspend fun executeCVCChain(
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU = ResponseAPDU(
        readEfBytes(
            passportService = passportService,
            fileId = profile.efCVCAFileID
        )
    )

    override suspend fun generalAuthenticate(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        // GENERAL AUTHENTICATE (INS 0x86) with CLA 0x10, the ISO 7816 command-chaining bit, so the
        // card treats this as a non-final part of a chain. P1, P2 and data all come from the
        // profile.
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x10,
            ins = 0x86.toByte().toInt(),
            p1 = profile.generalAuthenticateP1,
            p2 = profile.generalAuthenticateP2,
            data = profile.generalAuthenticateData
        )
    }

    /**
     * The profile is chosen from the card's ATR alone; no command is sent.
     */
    override suspend fun getCardProfile(cardService: CardService): CardProfile =
        CardProfile.getCardProfile(cardService.atr)

    override suspend fun getCardTypeInfo(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        // The profile supplies the complete command bytes, so no CLA, INS or P1/P2 are set here.
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            data = profile.efATRCommand
        )
    }

    /**
     * Reads any elementary file by ID over the raw card service with secure messaging on. This
     * only works after a wrapper exists on the passport service, normally from performPace.
     */
    override suspend fun getCertificate(
        cardService: CardService,
        passportService: PassportService,
        fileId: Short,
    ): ResponseAPDU = ResponseAPDU(
        readEfBytes(
            cardService = cardService,
            passportService = passportService,
            fileId = fileId,
            secureMessaging = true
        )
    )

    /**
     * Same raw read as getCertificate, but with secure messaging turned off.
     */
    override suspend fun getEfCardSecurity(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU = ResponseAPDU(
        readEfBytes(
            cardService = cardService,
            passportService = passportService,
            fileId = profile.efCardSecurityFileID,
            secureMessaging = false
        )
    )

    override suspend fun getKeyID(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
    ): ResponseAPDU {
        // READ BINARY (INS 0xB0) with the caller's reference used directly as P1, the profile's P2
        // and up to 256 bytes expected.
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xB0.toByte().toInt(),
            p1 = reference,
            p2 = profile.keyIDP2,
            le = 256
        )
    }

    override suspend fun getPINStatus(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
    ): ResponseAPDU {
        // EF.CardAccess is read again on every call; nothing from an earlier read is cached.
        val cardAccessFile =
            CardAccessFile(passportService.getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE))
        val securityInfos: Collection<SecurityInfo> = cardAccessFile.getSecurityInfos()
        // Only the first PACEInfo is used. A PACEInfo later in the list is never reached because
        // the loop returns on its first match.
        for (securityInfo in securityInfos) {
            if (securityInfo is PACEInfo) {
                val paceOid: String = securityInfo.objectIdentifier
                // MANAGE SECURITY ENVIRONMENT (INS 0x22) in the profile's PIN-authentication
                // set-AT form. The profile builds the data from the PACE OID and the PIN
                // reference, so the card reports that PIN's state in its status word.
                return NfcCommunicationHelper.executeAPDU(
                    cardService = cardService,
                    passportService = passportService,
                    cla = 0x00,
                    ins = 0x22,
                    p1 = profile.MSESetATPINAuthP1,
                    p2 = profile.MSESetATPINAuthP2,
                    data = profile.getMSESetATPINAuthData(paceOid, reference)
                )
            }
        }
        // Reached only when EF.CardAccess lists no PACEInfo, including when it lists nothing.
        throw CardServiceException("PACEInfo not found")
    }

    override suspend fun getTrustPoints(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        // As with getCardTypeInfo, the profile gives the whole command.
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            data = profile.trustPointsCommand
        )
    }

    /**
     * MSE:SET AT. The three MSE:SET methods below send the caller's data unchanged and differ only
     * in the P1/P2 pair taken from the profile.
     */
    override suspend fun mseSetAT(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        data: ByteArray,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x22,
            p1 = profile.MSESetATP1,
            p2 = profile.MSESetATP2,
            data = data
        )
    }

    /**
     * MSE:SET for the CT template, with P1/P2 from the profile.
     */
    override suspend fun mseSetCT(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        data: ByteArray,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x22,
            p1 = profile.MSESetCTP1,
            p2 = profile.MSESetCTP2,
            data = data
        )
    }

    /**
     * MSE:SET for the DST template, used before signing.
     */
    override suspend fun mseSetDST(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        data: ByteArray,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x22,
            p1 = profile.MSESetDSTP1,
            p2 = profile.MSESetDSTP2,
            data = data
        )
    }

    /**
     * MSE RESTORE with no data field. The decrypt and sign variants share P1 and differ only in
     * P2.
     */
    override suspend fun mseSetRestoreDecrypt(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x22,
            p1 = profile.MSESetRestoreP1,
            p2 = profile.MSESetRestoreP2Decrypt
        )
    }

    override suspend fun mseSetRestoreSign(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x22,
            p1 = profile.MSESetRestoreP1,
            p2 = profile.MSESetRestoreP2Sign
        )
    }

    /**
     * The public key coordinates are handed unchanged to the profile, which builds the bytes.
     * Which command shape is sent depends only on the profile type.
     */
    override suspend fun performChipAuthentication(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray,
    ): ResponseAPDU = when (profile.cardProfileType) {
        // COSMO profiles build a complete command, while CARD_OS uses the same profile call only
        // as the data field under INS 0x86. The when has no else branch, so a new CardProfileType
        // will not compile until it is handled here. ICAO profiles have no chip authentication.
        CardProfileType.COSMO -> NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            data = profile.getChipAuthenticationCommand(cardKeyPukX, cardKeyPukY)
        )
        // Unlike generalAuthenticate, this path sends CLA 0x00, so it is a single, unchained
        // command.
        CardProfileType.CARD_OS -> NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x86.toByte().toInt(),
            p1 = profile.chipAuthenticationP1,
            p2 = profile.chipAuthenticationP2,
            data = profile.getChipAuthenticationCommand(cardKeyPukX, cardKeyPukY)
        )
        CardProfileType.ICAO -> throw CardServiceException("Chip authentication not available")
    }

    override suspend fun performPace(
        passportService: PassportService,
        keySpec: PACEKeySpec,
        deriveId: Boolean,
    ): ResponseAPDU {
        // PACE needs the card's advertised protocol OID and domain parameters, which come from
        // EF.CardAccess, read here without secure messaging.
        val cardAccessFile = CardAccessFile(
            passportService.getInputStream(
                PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE
            )
        )
        // As in getPINStatus, the first PACEInfo wins, and the method returns from inside the
        // loop.
        for (securityInfo in cardAccessFile.securityInfos) {
            if (securityInfo is PACEInfo) {
                val stdParamsId = securityInfo.parameterId
                val oid = securityInfo.objectIdentifier
                // The standard parameter ID is turned into a key spec for the domain parameters,
                // and both the spec and the raw ID are handed to doPACE.
                val paceParams = PACEInfo.toParameterSpec(stdParamsId)
                // After a successful doPACE the passport service holds a secure-messaging wrapper,
                // which later raw reads and commands reuse. A wrong key or failed exchange throws
                // from here.
                val paceResult = passportService.doPACE(
                    keySpec,
                    oid,
                    paceParams,
                    stdParamsId
                )
                // Fixed two bytes returned when no identifier is derived.
                val idPICC = byteArrayOf(0x09, 0x00)
                // The derived identifier is wrapped as a response, so its last two bytes are what
                // sw reports. jmrtd derives it from a BouncyCastle key, so the PICC's public key is
                // rebuilt as one first.
                return ResponseAPDU(
                    if (deriveId) EACTAProtocol.deriveIdentifier(Util.reconstructPublicKey(paceResult.piccPublicKey)) else idPICC
                )
            }
        }
        throw CardServiceException("PACEInfo not found")
    }

    /**
     * Reads DG1 and DG2 from the travel-document applet through jmrtd and returns both parsed
     * files together.
     */
    override suspend fun readDataGroups(
        passportService: PassportService,
    ): DGResult {
        // The applet is selected first, because the data groups are only reachable inside it, not
        // from whatever application an earlier command left selected.
        passportService.sendSelectApplet(true)

        // DG1 is read and parsed fully before DG2 is requested; a read or parse failure on either
        // throws and no DGResult is built.
        val dg1File = DG1File(
            passportService.getInputStream(
                PassportService.EF_DG1,
                PassportService.DEFAULT_MAX_BLOCKSIZE
            )
        )
        val dg2File = DG2File(
            passportService.getInputStream(
                PassportService.EF_DG2,
                PassportService.DEFAULT_MAX_BLOCKSIZE
            )
        )
        return DGResult(dg1File, dg2File)
    }

    /* Reads a whole elementary file through the raw card service, reusing the passport service's secure messaging wrapper. */
    fun readEfBytes(
        cardService: CardService,
        passportService: PassportService,
        fileId: Short,
        secureMessaging: Boolean,
    ): ByteArray {
        // A separate file system over the raw CardService, so this read does not use jmrtd's
        // applet file system.
        val sender = ReadBinaryAPDUSender(cardService)
        val fs = DefaultFileSystem(sender, secureMessaging)
        // Copies the passport service's current wrapper so that, when secureMessaging is true,
        // reads are protected with the keys from PACE. A null wrapper leaves them unwrapped.
        fs.setWrapper(passportService.wrapper)
        // The file must be selected before the stream is built, because the stream takes its
        // length from the selected file.
        fs.selectFile(fileId)
        val cardFileInputStream = CardFileInputStream(NfcCommunicationHelper.MAX_BLOCK_SIZE, fs)
        // The buffer is sized from the length the file reports, for example 1200 bytes for a
        // 1200-byte certificate, and filled with one read call.
        val buffer = ByteArray(cardFileInputStream.length)
        cardFileInputStream.read(buffer)
        return buffer
    }

    fun readEfBytes(
        passportService: PassportService,
        fileId: Short,
    ): ByteArray {
        // Goes through the passport service's own file access, so it uses whatever secure
        // messaging that service currently has and its default block size.
        val inputStream = passportService.getInputStream(
            fileId,
            PassportService.DEFAULT_MAX_BLOCKSIZE
        )
        // As in the other overload, the array length is the file length reported by the stream.
        val arr = ByteArray(inputStream.length)
        inputStream.read(arr)
        return arr
    }

    /**
     * RESET RETRY COUNTER (INS 0x2C) with no data and le 0, so only a status word is expected
     * back. P1 is the profile's, P2 the caller's reference.
     */
    override suspend fun resetRetryCounter(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x2C,
            p1 = profile.resetRetryCounterP1,
            p2 = reference,
            le = 0
        )
    }

    /**
     * Same INS 0x2C but with the profile's change-PIN P1 and the new PIN as ASCII in the data
     * field; a null text yields an empty data field.
     */
    override suspend fun resetRetryCounterWithChange(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
        pin: SecureString,
    ): ResponseAPDU {
        val pinValue: String = pin.text ?: ""
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x2C,
            p1 = profile.resetRetryCounterWithPINChangeP1,
            p2 = reference,
            data = pinValue.toByteArray(charset("US-ASCII"))
        )
    }

    override suspend fun resetSecureMessaging(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        // The wrapper is dropped before GET DATA, so that command goes out unwrapped. On other
        // profiles no command is sent at all. close() drops it and also closes the tag connection,
        // which open() makes again. jmrtd keeps a copy in its applet file system, which getWrapper
        // compares against, so that copy is dropped too.
        passportService.close()
        passportService.open()
        (PassportService::class.java.getDeclaredField("appletFileSystem")
            .apply { isAccessible = true }
            .get(passportService) as DefaultFileSystem).setWrapper(null)
        // GET DATA (INS 0xCA) with the profile's tag in P1/P2 and up to 256 bytes expected.
        if (profile.cardProfileType == CardProfileType.CARD_OS) {
            return NfcCommunicationHelper.executeAPDU(
                cardService = cardService,
                passportService = passportService,
                cla = 0x00,
                ins = 0xCA.toByte().toInt(),
                p1 = profile.dataP1,
                p2 = profile.dataP2,
                le = 256
            )
        }
        // Returns the same fixed two bytes that performPace returns when deriveId is false.
        return ResponseAPDU(byteArrayOf(0x09, 0x00))
    }

    /**
     * VERIFY (INS 0x20) with no data field; P1 is the profile's revoke value and P2 is the
     * profile's PIN authentication ID.
     */
    override suspend fun revokeAccessRight(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x20,
            p1 = profile.revokeAccessRightP1,
            p2 = profile.PINAuthID
        )
    }

    /**
     * Each select method below is SELECT (INS 0xA4) with P1, P2 and the file or application ID all
     * taken from the profile, and differs only in which profile fields it reads.
     */
    override suspend fun selectCertificatesApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.certificatesAppP1,
            p2 = profile.certificatesAppP2,
            data = profile.certificatesAppID
        )
    }

    override suspend fun selectEfATRFile(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.efATRFileP1,
            p2 = profile.efATRFileP2,
            data = profile.efATRFileID
        )
    }

    override suspend fun selectEidApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.eidAppP1,
            p2 = profile.eidAppP2,
            data = profile.eidAppID
        )
    }

    /**
     * Uses the same P1/P2 as selectEidApp and changes only the application ID.
     */
    override suspend fun selectEidISApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.eidAppP1,
            p2 = profile.eidAppP2,
            data = profile.eidISAppID
        )
    }

    override suspend fun selectEsApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.esAppP1,
            p2 = profile.esAppP2,
            data = profile.esAppID
        )
    }

    override suspend fun selectIasQesApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.iasQesAppP1,
            p2 = profile.iasQesAppP2,
            data = profile.iasQesAppID
        )
    }

    override suspend fun selectMasterFile(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.masterFileP1,
            p2 = profile.masterFileP2,
            data = profile.masterFileID
        )
    }

    override suspend fun selectQesApp(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0xA4.toByte().toInt(),
            p1 = profile.qesAppP1,
            p2 = profile.qesAppP2,
            data = profile.qesAppID
        )
    }

    /**
     * PERFORM SECURITY OPERATION (INS 0x2A) with the profile's sign P1/P2. The data is built from
     * the certificate index, signature scheme and input, and up to 65536 bytes of signature are
     * accepted.
     */
    override suspend fun signDataCDS(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        index: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x2A,
            p1 = profile.signCDSP1,
            p2 = profile.signCDSP2,
            data = profile.getSignData(
                certificateIndex = index,
                scheme = scheme,
                data = data
            ),
            le = 65536
        )
    }

    /**
     * Builds the same data as signDataCDS but sends it as INTERNAL AUTHENTICATE (INS 0x88) with
     * its own P1/P2 from the profile.
     */
    override suspend fun signDataIA(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        index: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x88.toByte().toInt(),
            p1 = profile.signIAP1,
            p2 = profile.signIAP2,
            data = profile.getSignData(
                certificateIndex = index,
                scheme = scheme,
                data = data
            ),
            le = 65536
        )
    }

    /**
     * The profile supplies the whole test command, and unlike the other profile commands the
     * passport service is not passed to the helper.
     */
    override suspend fun test(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            data = profile.testCommand
        )
    }

    /**
     * VERIFY (INS 0x20) with no data. Under ISO 7816-4 this form asks for the reference's
     * verification state instead of checking a PIN.
     */
    override suspend fun verify(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
    ): ResponseAPDU {
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x20,
            p1 = profile.verifyPINP1,
            p2 = reference
        )
    }

    /**
     * VERIFY carrying the PIN as ASCII bytes; a null text becomes an empty data field.
     */
    override suspend fun verify(
        cardService: CardService,
        passportService: PassportService,
        profile: CardProfile,
        reference: Int,
        secured: Boolean,
        pin: SecureString,
    ): ResponseAPDU {
        // The parameter is shadowed by a mutable copy so that the unsecured case can alter P2.
        var reference = reference
        if (!secured) {
            // Sets the top bit of P2 only when secured is false; for example reference 0x03
            // becomes 0x83, and a reference that already has the bit set is unchanged.
            reference = reference or 0x80
        }
        val pinValue = pin.text ?: ""
        return NfcCommunicationHelper.executeAPDU(
            cardService = cardService,
            passportService = passportService,
            cla = 0x00,
            ins = 0x20,
            p1 = profile.verifyPINP1,
            p2 = reference,
            data = pinValue.toByteArray(charset("US-ASCII"))
        )
    }
}

/*
 * Describes, per smart card, the bytes and parameters used to build commands. Concrete profiles
 * supply card-specific application and file IDs, P1/P2 values and data builders, while this base
 * holds what every card shares, such as fixed commands, DigestInfo headers and companion
 * constants. getCardProfile is the entry point: it matches a card's ATR against known values and
 * returns a new profile, and callers then read that profile's members to build commands.
 * Byte-array members are getters that build a new array on each read, while Int members are stored
 * once per instance. Members marked @Throws may raise CardServiceException when a card has no such
 * value.
 */
package sk.telvotec.core.utils.profiles

import java.util.Arrays

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.util.Hex

import org.jmrtd.Util

import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CardType

abstract class CardProfile {

    abstract val cardProfileType: CardProfileType

    /**
     * Declared var so it can be set after construction; getCardProfile returns profiles without
     * setting it.
     */
    abstract var cardType: CardType

    /**
     * Built afresh on every read, so a caller that changes the returned bytes does not alter later
     * reads.
     */
    val testCommand: ByteArray
        get() = byteArrayOf(
            0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0x3F, 0x00
        )

    val trustPointsCommand: ByteArray
        get() = byteArrayOf(0x00, 0xB0.toByte(), 0x9A.toByte(), 0x00, 0x00)

    @get:Throws(CardServiceException::class)
    abstract val efATRFileID: ByteArray

    @get:Throws(CardServiceException::class)
    abstract val efATRFileP1: Int

    @get:Throws(CardServiceException::class)
    abstract val efATRFileP2: Int

    abstract val efATRCommand: ByteArray

    @get:Throws(CardServiceException::class)
    abstract val iasQesAppID: ByteArray

    @get:Throws(CardServiceException::class)
    abstract val iasQesAppP1: Int

    @get:Throws(CardServiceException::class)
    abstract val iasQesAppP2: Int

    /**
     * Prepends PADDING_CONTENT_INDICATOR (0x81) and leaves the input unchanged, e.g. [0xAA, 0xBB]
     * becomes [0x81, 0xAA, 0xBB]; empty input yields the single byte 0x81.
     */
    fun getDecryptData(
        data: ByteArray
    ): ByteArray {
        return byteArrayOf(PADDING_CONTENT_INDICATOR.toByte()) + data
    }

    abstract fun getChipAuthenticationCommand(
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray
    ): ByteArray

    abstract val MSESetATData: ByteArray

    abstract val MSESetATP1: Int

    abstract val MSESetATP2: Int

    @get:Throws(CardServiceException::class)
    abstract val MSESetDSTP1: Int

    @get:Throws(CardServiceException::class)
    abstract val MSESetDSTP2: Int

    @get:Throws(CardServiceException::class)
    abstract val MSESetRestoreP1: Int

    @get:Throws(CardServiceException::class)
    abstract val MSESetRestoreP2Decrypt: Int

    @get:Throws(CardServiceException::class)
    abstract val MSESetRestoreP2Sign: Int

    @Throws(CardServiceException::class)
    abstract fun getSignData(
        certificateIndex: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray
    ): ByteArray

    @get:Throws(CardServiceException::class)
    abstract val keyIDP2: Int

    val generalAuthenticateData: ByteArray
        get() = byteArrayOf(0x7C, 0x00)

    @get:Throws(CardServiceException::class)
    abstract val MSESetCTP1: Int

    @get:Throws(CardServiceException::class)
    abstract val MSESetCTP2: Int

    // Auth protocol OID, followed by the PIN reference (tag 0x83) and the CHAT role (tag 0x84)
    fun getMSESetATPINAuthData(
        oidString: String,
        pinID: Int
    ): ByteArray {
        val oid = Util.toOIDBytes(oidString)
        // toByte keeps only the low 8 bits, so for example a pinID of 0x103 is sent as 0x03.
        val pinIDBytes = pinID.toByte()
        // With pinID 0x03 the result is the OID bytes followed by 83 01 03 84 01 0D; the OID's
        // length is not checked here.
        return oid + byteArrayOf(0x83.toByte(), 0x01, pinIDBytes) + byteArrayOf(0x84.toByte(), 1, 13)
    }

    /**
     * Index-based data builders; CardProfileCardOS throws CardServiceException from all three
     * regardless of index.
     */
    abstract fun getMSESetDSTData(index: Int): ByteArray
    abstract fun getMSESetCTData(index: Int): ByteArray
    abstract fun getMSESetATData(index: Int): ByteArray
    abstract val QESKeyIDP1: Int
    abstract val ESKeyIDP1: Int
    abstract val ENCKeyIDP1: Int

    abstract val PINAuthID: Int
    abstract val PINSigID: Int
    abstract val PUKID: Int

    /**
     * Unlike the abstract members, these plain vals hold the same companion constant in every
     * profile and cannot be overridden, since they are not open.
     */
    val MSESetATPINAuthP1 = MSE_SET_AT_PIN_AUTH_P1
    val MSESetATPINAuthP2 = MSE_SET_AT_PIN_AUTH_P2

    @get:Throws(CardServiceException::class)
    abstract val chipAuthenticationP1: Int

    @get:Throws(CardServiceException::class)
    abstract val chipAuthenticationP2: Int

    val signIAP1 = SIGN_IA_P1
    val signIAP2 = SIGN_IA_P2

    /**
     * Same value as EF_CVCA_FILE_ID but written as a separate literal, so changing one does not
     * change the other; the same holds for the certificate file IDs below.
     */
    val efCVCAFileID: Short = 0x011C

    val efCardSecurityFileID: Short = 0x011D

    val BOKActivatedP1 = BOK_ACTIVATED_P1

    val BOKActivatedP2 = 0xF0

    val decryptP1 = DECRYPT_P1
    val decryptP2 = DECRYPT_P2

    /**
     * Decoded from the hex constant on every read, so each access parses again and returns a new
     * array.
     */
    val eidAppID: ByteArray
        get() = Hex.hexStringToBytes(EID_APP_ID)
    val eidAppP1 = EID_APP_P1
    val eidAppP2 = EID_APP_P2

    val masterFileID: ByteArray
        get() = Hex.hexStringToBytes(MASTER_FILE_ID)
    val masterFileP1 = MASTER_FILE_P1
    val masterFileP2 = MASTER_FILE_P2

    val eidISAppID: ByteArray
        get() = Hex.hexStringToBytes(EID_IS_APP_ID)

    val autCertificateFileId: Short = 0x0102
    val encCertificateFileId: Short = 0x0103
    val sigZepCertificateFileId: Short = 0x0101

    abstract val dataP1: Int
    abstract val dataP2: Int

    val changePINP1 = CHANGE_PIN_P1
    val changePINExplicitP1 = CHANGE_PIN_EXPLICIT_P1
    val resetRetryCounterP1 = RESET_RETRY_COUNTER_P1
    val resetRetryCounterWithPINChangeP1 = RESET_RETRY_COUNTER_WITH_PIN_CHANGE_P1
    val verifyPINP1 = VERIFY_PIN_P1
    val revokeAccessRightP1 = REVOKE_ACCESS_RIGHT_P1

    val signCDSP1 = SIGN_CDS_P1
    val signCDSP2 = SIGN_CDS_P2

    @get:Throws(CardServiceException::class)
    abstract val certificatesAppID: ByteArray
    @get:Throws(CardServiceException::class)
    abstract val certificatesAppP1: Int
    @get:Throws(CardServiceException::class)
    abstract val certificatesAppP2: Int

    @get:Throws(CardServiceException::class)
    abstract val qesAppID: ByteArray
    @get:Throws(CardServiceException::class)
    abstract val qesAppP1: Int
    @get:Throws(CardServiceException::class)
    abstract val qesAppP2: Int

    @get:Throws(CardServiceException::class)
    abstract val esAppID: ByteArray
    @get:Throws(CardServiceException::class)
    abstract val esAppP1: Int
    @get:Throws(CardServiceException::class)
    abstract val esAppP2: Int

    val generalAuthenticateP1 = GENERAL_AUTHENTICATE_P1
    val generalAuthenticateP2 = GENERAL_AUTHENTICATE_P2

    // DER DigestInfo headers for SHA-256, SHA-384 and SHA-512
    val signaturePrefix256: ByteArray
        get() = byteArrayOf(0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20)

    /**
     * Each header is 19 bytes, and its last byte gives the length of the digest expected to
     * follow: 0x20 (32) for SHA-256, 0x30 (48) here and 0x40 (64) for SHA-512.
     */
    val signaturePrefix384: ByteArray
        get() = byteArrayOf(0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30)
    val signaturePrefix512: ByteArray
        get() = byteArrayOf(0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40)

    companion object {

        const val EF_CVCA_FILE_ID = 0x011C

        const val EF_CARD_SECURITY_FILE_ID = 0x011D

        const val BOK_ACTIVATED_P1 = 0x00
        const val BOK_ACTIVATED_P2 = 0x1E

        const val CHANGE_PIN_P1 = 0x00
        const val CHANGE_PIN_EXPLICIT_P1 = 0x01
        const val RESET_RETRY_COUNTER_P1 = 0x03
        const val RESET_RETRY_COUNTER_WITH_PIN_CHANGE_P1 = 0x02
        const val VERIFY_PIN_P1 = 0x00
        const val REVOKE_ACCESS_RIGHT_P1 = 0xFF

        const val AUT_CERTIFICATE_FILE_ID = 0x0102
        const val ENC_CERTIFICATE_FILE_ID = 0x0103
        const val SIG_ZEP_CERTIFICATE_FILE_ID = 0x0101

        // Matched byte for byte in getCardProfile after hex decoding; the two COSMO values select
        // the same profile class.
        const val COSMO_DEV_ATR = "0031C16409377213009000"
        const val COSMO_PROD_ATR = "0031B96409377213738401E0000000"
        const val CARD_OS_ATR = "CB01"

        const val SIGN_CDS_P1 = 0x9E
        const val SIGN_CDS_P2 = 0x9A

        const val SIGN_IA_P1 = 0x00
        const val SIGN_IA_P2 = 0x00

        const val EID_APP_ID = "E80704007F00070302"
        const val EID_APP_P1 = 0x04
        const val EID_APP_P2 = 0x0C

        const val MASTER_FILE_ID = "3F00"
        const val MASTER_FILE_P1 = 0x00
        const val MASTER_FILE_P2 = 0x0C

        const val EID_IS_APP_ID = "E80704007F000703024953"

        const val DECRYPT_P1 = 0x80
        const val DECRYPT_P2 = 0x86

        const val GENERAL_AUTHENTICATE_P1 = 0x00
        const val GENERAL_AUTHENTICATE_P2 = 0x00

        const val PADDING_CONTENT_INDICATOR = 0x81

        const val MSE_SET_AT_PIN_AUTH_P1 = 0xC1
        const val MSE_SET_AT_PIN_AUTH_P2 = 0xA4

        // Returns a new profile on each call, chosen by exact comparison of the whole ATR with the
        // three known values. A null atr matches nothing, because Arrays.equals with one null
        // argument is false, so it reaches the exception.
        @Throws(CardServiceException::class)
        fun getCardProfile(
            atr: ByteArray
        ): CardProfile {
            return when {
                // Arrays.equals compares contents; == on ByteArray would compare only references
                // and never match a freshly decoded array.
                Arrays.equals(atr, Hex.hexStringToBytes(COSMO_DEV_ATR)) -> {
                    CardProfileCosmo()
                }

                Arrays.equals(atr, Hex.hexStringToBytes(COSMO_PROD_ATR)) -> {
                    CardProfileCosmo()
                }

                Arrays.equals(atr, Hex.hexStringToBytes(CARD_OS_ATR)) -> {
                    CardProfileCardOS()
                }

                else -> {
                    // Any other ATR is rejected, including one that differs only in length, so
                    // supporting a new card needs a new branch here.
                    throw CardServiceException("Unsupported card type: $atr")
                }
            }
        }
    }
}

/*
 * Supplies the command parameters for cards whose ATR equals CARD_OS_ATR, as chosen by
 * CardProfile.getCardProfile. Supported values come from companion constants, either stored once
 * as Int or decoded from hex on each read. Members this card lacks throw CardServiceException when
 * read or called, among them the EF ATR file, the IAS QES application, key IDs, MSE SET DST and CT
 * values and the index-based MSE data builders. Signing input is built by putting the header from
 * getSignaturePrefix before the data. cardType must be assigned before it is read.
 */
package sk.telvotec.core.utils.profiles

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.util.Hex

import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CardType

class CardProfileCardOS: CardProfile() {

    override val cardProfileType: CardProfileType
        get() = CardProfileType.CARD_OS

    /**
     * lateinit: reading it before any assignment throws UninitializedPropertyAccessException, and
     * nothing in this class assigns it.
     */
    override lateinit var cardType: CardType

    /**
     * Throws for every index; this profile offers only the fixed MSESetATData further down.
     */
    override fun getMSESetATData(
        index: Int
    ): ByteArray {
        throw CardServiceException("MSE SET AT data not available")
    }

    override fun getMSESetDSTData(
        index: Int
    ): ByteArray {
        throw CardServiceException("MSE SET DST data not available")
    }

    override fun getMSESetCTData(
        index: Int
    ): ByteArray {
        throw CardServiceException("MSE SET CT data not available")
    }

    /**
     * These getters fail on each read, not at construction, so creating the profile succeeds and
     * the error appears only where a caller reads the value.
     */
    override val QESKeyIDP1: Int
        get() = throw CardServiceException("QES KEY ID P1 not available")

    override val ENCKeyIDP1: Int
        get() = throw CardServiceException("ENC KEY ID P1 not available")

    override val ESKeyIDP1: Int
        get() = throw CardServiceException("ES KEY ID P1 not available")

    /**
     * Stored once at construction from the companion constants below.
     */
    override val PINSigID: Int = PIN_SIG_ID

    override val PUKID: Int = PUK_ID

    override val MSESetRestoreP1: Int = MSE_SET_RESTORE_P1

    override val MSESetRestoreP2Decrypt: Int = MSE_SET_RESTORE_P2_DECRYPT

    override val MSESetRestoreP2Sign: Int = MSE_SET_RESTORE_P2_SIGN

    override val dataP1: Int = GET_DATA_P1

    override val dataP2: Int = GET_DATA_P2

    override val PINAuthID: Int = PIN_AUTH_ID

    override val chipAuthenticationP1: Int = CHIP_AUTHENTICATION_P1

    override val chipAuthenticationP2: Int = CHIP_AUTHENTICATION_P2

    @get:Throws(CardServiceException::class)
    override val efATRFileID: ByteArray
        get() = throw CardServiceException("EF ATR File ID not available")

    @get:Throws(CardServiceException::class)
    override val efATRFileP1: Int
        get() = throw CardServiceException("EF ATR File P1 not available")

    @get:Throws(CardServiceException::class)
    override val efATRFileP2: Int
        get() = throw CardServiceException("EF ATR File P2 not available")

    /**
     * Available even though the EF ATR file ID and its P1/P2 above are not; a new array is built
     * on each read.
     */
    override val efATRCommand: ByteArray
        get() = byteArrayOf(0x00, 0xCA.toByte(), 0x7F, 0x62, 0x00)

    @get:Throws(CardServiceException::class)
    override val iasQesAppID: ByteArray
        get() = throw CardServiceException("IAS QES Application ID not available")

    @get:Throws(CardServiceException::class)
    override val iasQesAppP1: Int
        get() = throw CardServiceException("IAS QES Application P1 not available")

    @get:Throws(CardServiceException::class)
    override val iasQesAppP2: Int
        get() = throw CardServiceException("IAS QES Application P2 not available")

    @get:Throws(CardServiceException::class)
    override val keyIDP2: Int
        get() = throw CardServiceException("KEY ID P2 not available")

    /**
     * The five header bytes are fixed and do not adapt to the coordinate lengths; with 32-byte X
     * and Y the result is 5 + 32 + 32 = 69 bytes.
     */
    override fun getChipAuthenticationCommand(
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray
    ): ByteArray {
        return byteArrayOf(0x7C, 0x43, 0x80.toByte(), 0x41, 0x04) + cardKeyPukX + cardKeyPukY
    }

    override val MSESetATData: ByteArray
        get() = Hex.hexStringToBytes(MSE_SET_AT_DATA)

    override val MSESetATP1: Int = MSE_SET_AT_P1

    override val MSESetATP2: Int = MSE_SET_AT_P2

    /**
     * certificateIndex is not used, so the result depends only on scheme and data; e.g.
     * SHA_256_WITH_RSA_ENCRYPTION with a 32-byte hash gives the 19-byte header plus the hash, 51
     * bytes.
     */
    override fun getSignData(
        certificateIndex: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray
    ): ByteArray {
        return getSignaturePrefix(scheme) + data
    }

    @get:Throws(CardServiceException::class)
    override val MSESetCTP1: Int
        get() = throw CardServiceException("MSE SET CT P1 not available")

    @get:Throws(CardServiceException::class)
    override val MSESetCTP2: Int
        get() = throw CardServiceException("MSE SET CT P2 not available")

    @get:Throws(CardServiceException::class)
    override val MSESetDSTP1: Int
        get() = throw CardServiceException("MSE SET DST P1 not available")

    @get:Throws(CardServiceException::class)
    override val MSESetDSTP2: Int
        get() = throw CardServiceException("MSE SET DST P2 not available")

    /**
     * Decoded from the hex constant on each read, as are qesAppID and esAppID below, so callers
     * get a new array every time.
     */
    override val certificatesAppID: ByteArray
        get() = Hex.hexStringToBytes(CERTIFICATES_APP_ID)

    override val certificatesAppP1: Int = CERTIFICATES_APP_P1

    override val certificatesAppP2: Int = CERTIFICATES_APP_P2

    override val qesAppID: ByteArray
        get() = Hex.hexStringToBytes(QES_APP_ID)

    override val qesAppP1: Int = QES_APP_P1

    override val qesAppP2: Int = QES_APP_P2

    override val esAppID: ByteArray
        get() = Hex.hexStringToBytes(ES_APP_ID)

    override val esAppP1: Int = ES_APP_P1

    override val esAppP2: Int = ES_APP_P2

    /**
     * Has no else branch, so it compiles only while these four branches cover every OIDScheme
     * value; adding a value requires a branch here.
     */
    fun getSignaturePrefix(
        scheme: OIDScheme
    ): ByteArray {
        return when (scheme) {
            // Plain RSA gets an empty header, so getSignData passes the data through unchanged.
            OIDScheme.RSA_ENCRYPTION -> byteArrayOf()
            OIDScheme.SHA_256_WITH_RSA_ENCRYPTION -> signaturePrefix256
            OIDScheme.SHA_384_WITH_RSA_ENCRYPTION -> signaturePrefix384
            OIDScheme.SHA_512_WITH_RSA_ENCRYPTION -> signaturePrefix512
        }
    }

    /**
     * Kept as Int, so values above 0x7F such as 0x87 or 0xF3 need toByte when placed into a byte
     * array.
     */
    companion object {

        const val PIN_AUTH_ID = 0x03

        const val PIN_SIG_ID = 0x87

        const val PUK_ID = 0x04

        const val MSE_SET_AT_DATA = "800A04007F00070202030204840108"

        const val MSE_SET_RESTORE_P1 = 0xF3
        const val MSE_SET_RESTORE_P2_DECRYPT = 0x31
        const val MSE_SET_RESTORE_P2_SIGN = 0x25

        const val MSE_SET_AT_P1 = 0x41
        const val MSE_SET_AT_P2 = 0xA4

        const val CERTIFICATES_APP_ID = "D703000011000024"
        const val CERTIFICATES_APP_P1 = 0x04
        const val CERTIFICATES_APP_P2 = 0x0C

        const val QES_APP_ID = "D27600006601"
        const val QES_APP_P1 = 0x04
        const val QES_APP_P2 = 0x0C


        const val ES_APP_ID = "D703000011000021"
        const val ES_APP_P1 = 0x04
        const val ES_APP_P2 = 0x0C

        const val CHIP_AUTHENTICATION_P1 = 0x00
        const val CHIP_AUTHENTICATION_P2 = 0x00

        const val GET_DATA_P1 = 0x01
        const val GET_DATA_P2 = 0x82
    }
}

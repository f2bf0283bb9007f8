/*
 * Supplies the parameters for the COSMO card profile: P1/P2 bytes, file and application
 * identifiers, and key and PIN references, read through the CardProfile members it overrides.
 * Parameters this profile does not support are getters that throw CardServiceException on every
 * read, so a caller asking for them must handle that exception and gets no default. Data to sign
 * goes through getSignData, which prepends the prefix that getSignaturePrefix picks from the
 * certificate index and the OID scheme. Fixed values come from the companion constants, and the
 * key reference getters add the high bit each time they are read.
 */
package sk.telvotec.core.utils.profiles

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.util.Hex
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CardType

class CardProfileCosmo : CardProfile() {
    /**
     * Has no initial value, so reading it before a caller assigns it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var cardType: CardType

    @get:Throws(CardServiceException::class)
    override val certificatesAppID: ByteArray
        get() = throw CardServiceException("Certificates Application ID not available")

    @get:Throws(CardServiceException::class)
    override val certificatesAppP1: Int
        get() = throw CardServiceException("Certificates Application P1 not available")

    @get:Throws(CardServiceException::class)
    override val certificatesAppP2: Int
        get() = throw CardServiceException("Certificates Application P2 not available")

    @get:Throws(CardServiceException::class)
    override val qesAppID: ByteArray
        get() = throw CardServiceException("QES Application ID not available")

    @get:Throws(CardServiceException::class)
    override val qesAppP1: Int
        get() = throw CardServiceException("QES Application P1 not available")

    @get:Throws(CardServiceException::class)
    override val qesAppP2: Int
        get() = throw CardServiceException("QES Application P2 not available")

    @get:Throws(CardServiceException::class)
    override val esAppID: ByteArray
        get() = throw CardServiceException("ES Application ID not available")

    @get:Throws(CardServiceException::class)
    override val esAppP1: Int
        get() = throw CardServiceException("ES Application P1 not available")

    @get:Throws(CardServiceException::class)
    override val esAppP2: Int
        get() = throw CardServiceException("ES Application P2 not available")

    /**
     * dataP1 and dataP2 are 0x3F and 0xFF, copied from the companion when the profile is built.
     */
    override val dataP1: Int = GET_DATA_P1
    override val dataP2: Int = GET_DATA_P2
    @get:Throws(CardServiceException::class)
    override val chipAuthenticationP1: Int
        get() = throw CardServiceException("Chip authentication P1 not available")

    @get:Throws(CardServiceException::class)
    override val chipAuthenticationP2: Int
        get() = throw CardServiceException("Chip authentication P2 not available")

    override fun getMSESetATData(index: Int): ByteArray = byteArrayOf()
    /**
     * MSE SET AT uses 0x41 and 0xA4. The CT and DST pairs below also use P1 0x41 and differ only
     * in P2 (0xB8 and 0xB6).
     */
    override val MSESetATP1: Int = MSE_SET_AT_P1
    override val MSESetATP2: Int = MSE_SET_AT_P2
    @get:Throws(CardServiceException::class)
    override val MSESetRestoreP1: Int
        get() = throw CardServiceException("MSE SET RESTORE P1 not available")

    @get:Throws(CardServiceException::class)
    override val MSESetRestoreP2Decrypt: Int
        get() = throw CardServiceException("MSE SET RESTORE P2 not available")

    @get:Throws(CardServiceException::class)
    override val MSESetRestoreP2Sign: Int
        get() = throw CardServiceException("MSE SET RESTORE P2 not available")

    override val MSESetATData: ByteArray
        get() = throw CardServiceException("MSE SET AT data not available")

    override fun getMSESetCTData(index: Int): ByteArray = byteArrayOf()
    override val MSESetCTP1: Int = MSE_SET_CT_P1
    override val MSESetCTP2: Int = MSE_SET_CT_P2
    override fun getMSESetDSTData(index: Int): ByteArray = byteArrayOf()
    override val MSESetDSTP1: Int = MSE_SET_DST_P1
    override val MSESetDSTP2: Int = MSE_SET_DST_P2
    /**
     * The PUK and PIN references are 0x04, 0x81 and 0x03. Only the signature PIN constant has the
     * 0x80 bit set.
     */
    override val PUKID: Int = PUK_ID
    override val PINSigID: Int = PIN_SIG_ID
    override val PINAuthID: Int = PIN_AUTH_ID
    /**
     * Returns the scheme prefix followed by data. A CardServiceException from getSignaturePrefix
     * propagates, so a rejected combination never returns bytes. Example: QES with SHA-256 has an
     * empty prefix and returns data unchanged, while ES with SHA-256 returns signaturePrefix256
     * followed by data.
     */
    @Throws(CardServiceException::class)
    override fun getSignData(
        certificateIndex: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray
    ): ByteArray = getSignaturePrefix(certificateIndex, scheme) + data

    /**
     * Decoded from the EF_ATR_FILE_ID hex constant on every read rather than once. It is used with
     * P1 0x02 and P2 0x0C.
     */
    override val efATRFileID: ByteArray
        get() = Hex.hexStringToBytes(EF_ATR_FILE_ID)
    override val efATRFileP1: Int = EF_ATR_FILE_P1
    override val efATRFileP2: Int = EF_ATR_FILE_P2
    /**
     * The X coordinate bytes come before the Y coordinate bytes in the result.
     */
    override fun getChipAuthenticationCommand(
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray
    ): ByteArray = byteArrayOf() +
            byteArrayOf() +
            cardKeyPukX +
            cardKeyPukY +
            byteArrayOf()

    // Key references are used with the high bit (0x80) set
    override val ESKeyIDP1: Int
        get() = ES_KEY_ID_P1 or 0x80
    /**
     * 0x11 or 0x80 gives 0x91. The ES reference above becomes 0x92 the same way.
     */
    override val QESKeyIDP1: Int
        get() = QES_KEY_ID_P1 or 0x80
    /**
     * 0x13 or 0x80 gives 0x93.
     */
    override val ENCKeyIDP1: Int
        get() = ENC_KEY_ID_P1 or 0x80
    /**
     * All three key references share P2 0x00.
     */
    override val keyIDP2: Int = KEY_ID_P2
    /**
     * Decoded from IAS_QES_APP_ID on each read and paired with P1 0x04 and P2 0x0C.
     */
    override val iasQesAppID: ByteArray
        get() = Hex.hexStringToBytes(IAS_QES_APP_ID)
    override val iasQesAppP1: Int = IAS_QES_APP_P1
    override val iasQesAppP2: Int = IAS_QES_APP_P2
    override val efATRCommand: ByteArray
        get() = byteArrayOf()
    override val cardProfileType: CardProfileType
        get() = CardProfileType.COSMO

    /**
     * Picks the bytes placed before the data to sign, first by certificate index and then by
     * scheme. Both when expressions are values over enums, so they must stay exhaustive: a new
     * CertificateIndex or OIDScheme constant stops this from compiling until it is handled.
     */
    @Throws(CardServiceException::class)
    fun getSignaturePrefix(
        index: CertificateIndex,
        scheme: OIDScheme
    ): ByteArray =
        when (index) {
            // QES accepts only SHA-256 with RSA and adds no prefix. The other three schemes throw
            // a CardServiceException that names the scheme's value.
            CertificateIndex.QES -> {
                when (scheme) {
                    OIDScheme.RSA_ENCRYPTION ->
                        throw CardServiceException("Invalid Signature scheme: ${OIDScheme.RSA_ENCRYPTION.value}")

                    OIDScheme.SHA_256_WITH_RSA_ENCRYPTION -> byteArrayOf()
                    OIDScheme.SHA_384_WITH_RSA_ENCRYPTION ->
                        throw CardServiceException("Invalid Signature scheme: ${OIDScheme.SHA_384_WITH_RSA_ENCRYPTION.value}")

                    OIDScheme.SHA_512_WITH_RSA_ENCRYPTION ->
                        throw CardServiceException("Invalid Signature scheme: ${OIDScheme.SHA_512_WITH_RSA_ENCRYPTION.value}")
                }
            }
            // ES and ENC share one mapping. RSA_ENCRYPTION adds nothing, and each SHA variant
            // selects the prefix of matching size.
            CertificateIndex.ES, CertificateIndex.ENC -> {
                when (scheme) {
                    OIDScheme.RSA_ENCRYPTION -> byteArrayOf()
                    OIDScheme.SHA_256_WITH_RSA_ENCRYPTION -> signaturePrefix256
                    OIDScheme.SHA_384_WITH_RSA_ENCRYPTION -> signaturePrefix384
                    OIDScheme.SHA_512_WITH_RSA_ENCRYPTION -> signaturePrefix512
                }
            }
        }

    /**
     * Raw command parameters read by the properties above. Key IDs are stored without the 0x80
     * bit, which the key reference getters add.
     */
    companion object {
        // Commands
        const val GET_DATA_P1 = 0x3F
        const val GET_DATA_P2 = 0xFF
        const val MSE_SET_AT_P1 = 0x41
        const val MSE_SET_AT_P2 = 0xA4
        const val MSE_SET_RSA_PKCS_V_1_5_WITH_SHA256 = 0x42
        const val MSE_SET_AUTH_PKCS_V_1_5_RAW = 0x02
        const val MSE_SET_CT_P1 = 0x41
        const val MSE_SET_CT_P2 = 0xB8
        const val MSE_SET_ENC_PKCS_V_1_5 = 0x1A
        const val MSE_SET_DST_P1 = 0x41
        const val MSE_SET_DST_P2 = 0xB6
        const val PUK_ID = 0x04
        const val PIN_SIG_ID = 0x81
        const val PIN_AUTH_ID = 0x03
        const val EF_ATR_FILE_ID = ""
        const val EF_ATR_FILE_P1 = 0x02
        const val EF_ATR_FILE_P2 = 0x0C
        const val ES_KEY_ID_P1 = 0x12
        const val QES_KEY_ID_P1 = 0x11
        const val ENC_KEY_ID_P1 = 0x13
        const val KEY_ID_P2 = 0x00
        const val IAS_QES_APP_ID = ""
        const val IAS_QES_APP_P1 = 0x04
        const val IAS_QES_APP_P2 = 0x0C
    }
}

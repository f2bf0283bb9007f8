package sk.telvotec.core.utils.profiles

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.util.Hex
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CardType

class CardProfileCosmo : CardProfile() {
    private lateinit var cardType: CardType

    override fun getCardType(): CardType = cardType

    @Throws(CardServiceException::class)
    override fun getCertificatesAppID(): ByteArray =
        throw CardServiceException("Certificates Application ID not available")

    @Throws(CardServiceException::class)
    override fun getCertificatesAppP1(): Int =
        throw CardServiceException("Certificates Application P1 not available")

    @Throws(CardServiceException::class)
    override fun getCertificatesAppP2(): Int =
        throw CardServiceException("Certificates Application P2 not available")

    @Throws(CardServiceException::class)
    override fun getQesAppID(): ByteArray =
        throw CardServiceException("QES Application ID not available")

    @Throws(CardServiceException::class)
    override fun getQesAppP1(): Int =
        throw CardServiceException("QES Application P1 not available")

    @Throws(CardServiceException::class)
    override fun getQesAppP2(): Int =
        throw CardServiceException("QES Application P2 not available")

    @Throws(CardServiceException::class)
    override fun getEsAppID(): ByteArray =
        throw CardServiceException("ES Application ID not available")

    @Throws(CardServiceException::class)
    override fun getEsAppP1(): Int =
        throw CardServiceException("ES Application P1 not available")

    @Throws(CardServiceException::class)
    override fun getEsAppP2(): Int =
        throw CardServiceException("ES Application P2 not available")

    override fun getDataP1(): Int = GET_DATA_P1
    override fun getDataP2(): Int = GET_DATA_P2
    @Throws(CardServiceException::class)
    override fun getChipAuthenticationP1(): Int =
        throw CardServiceException("Chip authentication P1 not available")

    @Throws(CardServiceException::class)
    override fun getChipAuthenticationP2(): Int =
        throw CardServiceException("Chip authentication P2 not available")

    override fun getMSESetATData(index: Int): ByteArray = byteArrayOf()
    override fun getMSESetATP1(): Int = MSE_SET_AT_P1
    override fun getMSESetATP2(): Int = MSE_SET_AT_P2
    @Throws(CardServiceException::class)
    override fun getMSESetRestoreP1(): Int =
        throw CardServiceException("MSE SET RESTORE P1 not available")

    @Throws(CardServiceException::class)
    override fun getMSESetRestoreP2Decrypt(): Int =
        throw CardServiceException("MSE SET RESTORE P2 not available")

    @Throws(CardServiceException::class)
    override fun getMSESetRestoreP2Sign(): Int =
        throw CardServiceException("MSE SET RESTORE P2 not available")

    override fun getMSESetATData(): ByteArray =
        throw CardServiceException("MSE SET AT data not available")

    override fun getMSESetCTData(index: Int): ByteArray = byteArrayOf()
    override fun getMSESetCTP1(): Int = MSE_SET_CT_P1
    override fun getMSESetCTP2(): Int = MSE_SET_CT_P2
    override fun getMSESetDSTData(index: Int): ByteArray = byteArrayOf()
    override fun getMSESetDSTP1(): Int = MSE_SET_DST_P1
    override fun getMSESetDSTP2(): Int = MSE_SET_DST_P2
    override fun getPUKID(): Int = PUK_ID
    override fun getPINSigID(): Int = PIN_SIG_ID
    override fun getPINAuthID(): Int = PIN_AUTH_ID
    @Throws(CardServiceException::class)
    override fun getSignData(
        certificateIndex: CertificateIndex,
        scheme: OIDScheme,
        data: ByteArray
    ): ByteArray = getSignaturePrefix(certificateIndex, scheme) + data

    override fun getEfATRFileID(): ByteArray = Hex.hexStringToBytes(EF_ATR_FILE_ID)
    override fun getEfATRFileP1(): Int = EF_ATR_FILE_P1
    override fun getEfATRFileP2(): Int = EF_ATR_FILE_P2
    override fun getChipAuthenticationCommand(
        cardKeyPukX: ByteArray,
        cardKeyPukY: ByteArray
    ): ByteArray = byteArrayOf() +
            byteArrayOf() +
            cardKeyPukX +
            cardKeyPukY +
            byteArrayOf()

    override fun setCardType(cardType: CardType) {
        this.cardType = cardType
    }

    // Key references are used with the high bit (0x80) set
    override fun getESKeyIDP1(): Int = ES_KEY_ID_P1 or 0x80
    override fun getQESKeyIDP1(): Int = QES_KEY_ID_P1 or 0x80
    override fun getENCKeyIDP1(): Int = ENC_KEY_ID_P1 or 0x80
    override fun getKeyIDP2(): Int = KEY_ID_P2
    override fun getIasQesAppID(): ByteArray = Hex.hexStringToBytes(IAS_QES_APP_ID)
    override fun getIasQesAppP1(): Int = IAS_QES_APP_P1
    override fun getIasQesAppP2(): Int = IAS_QES_APP_P2
    override fun getEfATRCommand(): ByteArray = byteArrayOf()
    override fun getCardProfileType(): CardProfileType = CardProfileType.COSMO

    @Throws(CardServiceException::class)
    fun getSignaturePrefix(
        index: CertificateIndex,
        scheme: OIDScheme
    ): ByteArray =
        when (index) {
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
            CertificateIndex.ES, CertificateIndex.ENC -> {
                when (scheme) {
                    OIDScheme.RSA_ENCRYPTION -> byteArrayOf()
                    OIDScheme.SHA_256_WITH_RSA_ENCRYPTION -> getSignaturePrefix256()
                    OIDScheme.SHA_384_WITH_RSA_ENCRYPTION -> getSignaturePrefix384()
                    OIDScheme.SHA_512_WITH_RSA_ENCRYPTION -> getSignaturePrefix512()
                }
            }
        }

    companion object {
        // Commands
        const val GET_DATA_P1 = 0x3F
        const val GET_DATA_P2 = 0xFF
        const val MSE_SET_AT_P1 = 0x41
        const val MSE_SET_AT_P2 = 0xA4
        const val MSE_SET_RSA_PKCS_V_1_5_WITH_SHA256 = 0x42
        const val MSE_SET_AUTH_PKCS_V_1_5_RAW = 0x02
        const val MSE_SET_CT_P1 = 0x41
        const val MSE_SET_CT_P2 = 0xB8.toInt()
        const val MSE_SET_ENC_PKCS_V_1_5 = 0x1A
        const val MSE_SET_DST_P1 = 0x41
        const val MSE_SET_DST_P2 = 0xB6.toInt()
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

/*
 * Signs a Base64-encoded hash with the card key picked by the certificate index and returns the
 * signature, also Base64-encoded. invoke sends QES and ES requests to their own paths and rejects
 * ENC. Each path decodes the hash, runs a setup step through the repository that depends on the
 * card profile, then signs. Each repository result is checked, and the first Failure is returned
 * unchanged, so no later card command is sent after a failed step.
 */
package sk.telvotec.core.interactors.usecase.signData

import android.util.Base64
import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.SignDataParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository

internal class SignDataUseCaseImpl(
    private val cardRepository: CardRepository
) : SignDataUseCase {

    override suspend fun invoke(params: SignDataParams): Result<String> = when (params.certificateIndex) {
        CertificateIndex.QES -> signQES(params)
        CertificateIndex.ES -> signES(params)
        // ENC requests fail without touching the card; the exception is wrapped in a Failure, not
        // thrown.
        CertificateIndex.ENC -> Failure(CardServiceException("Unsupported certificate for signing"))
    }

    suspend fun signQES(params: SignDataParams): Result<String> {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which escapes
        // instead of becoming a Failure.
        val dataToSign = Base64.decode(params.hash, Base64.NO_WRAP)

        // COSMO needs the QES key ID before mseSetDST can be sent; CARD_OS restores a stored
        // environment instead; any other profile skips setup.
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val qesKeyIDResult = cardRepository.getQESKeyID(params.cardService, params.passportService, params.cardProfile)
                if (qesKeyIDResult is Failure) return qesKeyIDResult

                // The cast holds because the Failure case already returned just above.
                val qesKeyID = (qesKeyIDResult as Success).value

                val setDSTResult = cardRepository.mseSetDST(params.cardService, params.passportService, params.cardProfile, qesKeyID)
                if (setDSTResult is Failure) return setDSTResult
            }
            CardProfileType.CARD_OS -> {
                val mseSetRestoreSignResult = cardRepository.mseSetRestoreSign(params.cardService, params.passportService, params.cardProfile)
                if (mseSetRestoreSignResult is Failure) return mseSetRestoreSignResult
            }
            else -> {}
        }

        // QES always signs through signDataCDS, whatever the profile.
        val signResult = cardRepository.signDataCDS(params.cardService, params.passportService, params.cardProfile, params.certificateIndex, params.scheme, dataToSign)
        if (signResult is Failure) return signResult
        val signDataResult = (signResult as Success).value
        // Only the signature bytes in data are returned, encoded without line breaks.
        return Success(Base64.encodeToString(signDataResult.data, Base64.NO_WRAP))
    }

    suspend fun signES(params: SignDataParams): Result<String> {
        val dataToSign = Base64.decode(params.hash, Base64.NO_WRAP)

        // Used as an expression, so signResult holds whichever sign call the branch made, while
        // setup failures return from signES directly.
        val signResult = when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val esKeyIDResult = cardRepository.getESKeyID(params.cardService, params.passportService, params.cardProfile)
                if (esKeyIDResult is Failure) return esKeyIDResult

                val esKeyID = (esKeyIDResult as Success).value
                val setATResult = cardRepository.mseSetAT(params.cardService, params.passportService, params.cardProfile, esKeyID)
                if (setATResult is Failure) return setATResult

                // Unlike QES, COSMO ES signs through signDataIA after mseSetAT rather than through
                // signDataCDS.
                cardRepository.signDataIA(params.cardService, params.passportService, params.cardProfile, params.certificateIndex, params.scheme, dataToSign)
            }
            CardProfileType.CARD_OS -> {
                val mseSetRestoreSignResult = cardRepository.mseSetRestoreSign(params.cardService, params.passportService, params.cardProfile)
                if (mseSetRestoreSignResult is Failure) return mseSetRestoreSignResult

                cardRepository.signDataCDS(params.cardService, params.passportService, params.cardProfile, params.certificateIndex, params.scheme, dataToSign)
            }
            // As for QES, other profile types go straight to signing.
            CardProfileType.ICAO -> cardRepository.signDataCDS(params.cardService, params.passportService, params.cardProfile, params.certificateIndex, params.scheme, dataToSign)
        }

        if (signResult is Failure) return signResult
        val signDataResult = (signResult as Success).value
        return Success(Base64.encodeToString(signDataResult.data, Base64.NO_WRAP))
    }
}

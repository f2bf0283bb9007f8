/*
 * Decrypts Base64 input on a card and returns the result Base64-encoded. A security-environment
 * command goes first, chosen by card profile type. Any Failure returns at once, so decryption runs
 * only after preparation succeeds.
 */
package sk.telvotec.core.interactors.usecase.decryptData

import android.util.Base64
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.DecryptDataParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository

class DecryptDataUseCaseImpl(private val cardRepository: CardRepository) : DecryptDataUseCase {
    override suspend operator fun invoke(params: DecryptDataParams): Result<String> {
        // Decoding runs before any card command, so malformed Base64 makes android.util.Base64
        // throw IllegalArgumentException without the card being touched.
        val decodeData = Base64.decode(params.dataToDecrypt, Base64.NO_WRAP)

        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                // The key ID from getENCKeyID is passed to mseSetCT, and a failure in either step
                // ends the call with that Failure.
                when (val response = cardRepository.getENCKeyID(params.cardService, params.passportService, params.cardProfile)) {
                    is Success -> {
                        when (val mseSetCtResult = cardRepository.mseSetCT(params.cardService, params.passportService, params.cardProfile, response.value)) {
                            is Success -> {}
                            is Failure -> return mseSetCtResult
                        }
                    }
                    is Failure -> return response
                }
            }
            // CARD_OS needs no key lookup, and any other profile type skips preparation and goes
            // straight to decryption.
            CardProfileType.CARD_OS -> {
                when (val mseSetRestoreDecryptResult = cardRepository.mseSetRestoreDecrypt(params.cardService, params.passportService, params.cardProfile)) {
                    is Success -> {}
                    is Failure -> return mseSetRestoreDecryptResult
                }
            }
            else -> {}
        }

        // Only the data field of the response is re-encoded, with NO_WRAP so the string has no
        // line breaks.
        return when (val decryptDataResult = cardRepository.decryptData(params.cardService, params.passportService, params.cardProfile, decodeData)) {
            is Success -> Success(Base64.encodeToString(decryptDataResult.value.data, Base64.NO_WRAP))
            is Failure -> decryptDataResult
        }
    }
}

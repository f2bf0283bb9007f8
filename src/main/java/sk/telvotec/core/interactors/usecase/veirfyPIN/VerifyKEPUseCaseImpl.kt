/*
 * Verifies the signing PIN through the card repository and, only for COSMO card profiles, rewrites
 * two kinds of failure. An invalid-PIN failure gets its code lowered by one, and a suspended-PIN
 * failure becomes a blocked-PIN failure. Success values and every other failure are passed back
 * unchanged.
 */
package sk.telvotec.core.interactors.usecase.veirfyPIN

import net.sf.scuba.smartcards.ResponseAPDU
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.VerifyKEPParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINSuspendedException

class VerifyKEPUseCaseImpl(val cardRepository: CardRepository) : VerifyKEPUseCase {
    override suspend operator fun invoke(params: VerifyKEPParams): Result<ResponseAPDU> =
        when (val result =
            cardRepository.sigZepVerifyPin(
                params.cardService,
                params.passportService,
                params.cardProfile,
                params.securePin
            )) {
            is Success -> {
                Success(result.value)
            }
            is Failure -> {
                // Non-COSMO profiles take the else branch and get the repository failure exactly
                // as received.
                if (params.cardProfile.cardProfileType === CardProfileType.COSMO) {
                    when (val exception = result.exception) {
                        is PINInvalidException -> {
                            // The code drops by one while the message is kept; for example, an
                            // exception with code 3 comes back as code 2.
                            Failure(PINInvalidException(exception.code - 1, exception.message))
                        }
                        is PINSuspendedException -> {
                            // The suspended state is reported as blocked, and no code or message
                            // from the original exception is carried over.
                            Failure(PINBlockedException())
                        }
                        else -> {
                            result
                        }
                    }
                } else {
                    result
                }
            }
        }
}

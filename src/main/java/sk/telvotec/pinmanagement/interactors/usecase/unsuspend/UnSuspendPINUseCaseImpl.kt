/*
 * Runs the un-suspend sequence against a card: it selects the master file, builds a key from the
 * secure PIN according to the PACE type, and then runs PACE with that key. Each repository call
 * returns a Result, and any Failure is returned at once, so a step runs only after the earlier
 * ones succeed. Success(true) comes back only when all three steps pass.
 */
package sk.telvotec.pinmanagement.interactors.usecase.unsuspend

import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.CANInvalidException

class UnSuspendPINUseCaseImpl(
    private val cardRepository: CardRepository
) : UnSuspendPINUseCase {

    override suspend fun invoke(params: PerformPACEParams): Result<Boolean> {
        // The master file must be selected before a key is built or PACE is run. Its Success value
        // is thrown away; only the early return on Failure matters.
        cardRepository.selectMasterFile(params.cardService, params.passportService, params.cardProfile).let {
            when (it) {
                is Success -> it.value
                is Failure -> return it
            }
        }

        // BOK builds the key from the secure PIN with createPINKey, and PUK builds it with
        // createPUKKey.
        val paceKey = when (params.paceType) {
            PACEType.BOK ->
                cardRepository.createPINKey(params.securePin).let {
                    when (it) {
                        is Success -> it.value
                        is Failure -> return it
                    }
                }

            PACEType.PUK ->
                cardRepository.createPUKKey(params.securePin).let {
                    when (it) {
                        is Success -> it.value
                        is Failure -> return it
                    }
                }

            else -> {
                // Any other PACE type fails here after the master file is selected but before a
                // key is built or PACE is tried.
                return Failure(CardServiceException("Un-suspend - unsupported PACE type: ${params.paceType.name}"))
            }
        }

        cardRepository.performPace(params.passportService, paceKey, params.returnIdPICC).let {
            when (it) {
                is Success -> it.value
                is Failure -> {
                    // This extra step is taken only for a CANInvalidException on a BOK attempt
                    // with a CARD_OS profile. In that case the BOK status is read. If that read
                    // fails, its Failure replaces the PACE one; if it succeeds, the code falls
                    // through and the original PACE Failure is still returned.
                    if (it.exception is CANInvalidException && params.paceType == PACEType.BOK &&
                        params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
                        cardRepository.getBOKStatus(params.cardService, params.passportService, params.cardProfile).let { bokResult ->
                            when (bokResult) {
                                is Success -> bokResult.value
                                is Failure -> return bokResult // If unable to get number of retries even after invalid CAN, return result from checking BOK status
                            }
                        }
                    }
                    return it
                }
            }
        }

        return Success(true)
    }
}

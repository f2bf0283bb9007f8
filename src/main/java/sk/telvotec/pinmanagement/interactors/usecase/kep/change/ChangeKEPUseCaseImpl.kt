/*
 * Changes the KEP PIN on a card. The command sequence depends on the profile type, and every
 * outcome becomes a Result<Boolean>. COSMO profiles use one changeKEP call that takes both the old
 * and the new PIN, and two of its PIN errors are remapped. CARD_OS profiles need three calls in a
 * fixed order: select the QES application, verify the current PIN, then send the new one. Any
 * other profile type returns Success(true) without touching the card.
 */
package sk.telvotec.pinmanagement.interactors.usecase.kep.change

import net.sf.scuba.smartcards.ResponseAPDU
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.pinmanagement.data.params.ChangePinParams

class ChangeKEPUseCaseImpl(
    private val cardRepository: CardRepository
) : ChangeKEPUseCase {
    override suspend operator fun invoke(
        params: ChangePinParams
    ): Result<Boolean> {
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val result = cardRepository.changeKEP(
                    params.cardService,
                    params.passportService,
                    params.cardProfile,
                    params.pin,
                    params.pinNew
                )
                when (result) {
                    is Failure -> {
                        // Only these two exception types are rewritten and any other Failure is
                        // passed back as is; an invalid PIN with code 3 from the card, for
                        // example, reaches the caller with code 2 and the same message.
                        when (result.exception) {
                            is PINInvalidException -> {
                                // Report the remaining attempts one lower than the card returned
                                return Failure(
                                    PINInvalidException(
                                        result.exception.code - 1,
                                        result.exception.message
                                    )
                                )
                            }
                            is PINSuspendedException -> {
                                // A suspended PIN is reported to the caller as blocked, and the
                                // original exception is dropped.
                                return Failure(PINBlockedException())
                            }
                            else -> return result
                        }
                    }

                    is Success -> {}
                }
                result.value
                return Success(true)
            }
            // Each step returns the first Failure it gets, so later commands are never sent. For
            // example, a wrong current PIN stops the flow at verifyKEP, before changeKEPExplicit
            // runs.
            CardProfileType.CARD_OS -> {
                //Select QES App => Verify KEP => Change KEP
                val selectAppResult = cardRepository.selectQesApp(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )
                if (selectAppResult is Failure) {
                    return selectAppResult
                }
                (selectAppResult as Success).value

                // The current PIN is checked here because changeKEPExplicit receives only pinNew,
                // so it depends on this verification having succeeded just before.
                val verifyKepResult = cardRepository.verifyKEP(
                    params.cardService,
                    params.passportService,
                    params.cardProfile,
                    params.pin
                )
                if (verifyKepResult is Failure) {
                    return verifyKepResult
                }
                (verifyKepResult as Success).value

                // The returned response APDU is not inspected; only the Failure or Success outcome
                // decides whether the change counts as done.
                val changeKepResult: Result<ResponseAPDU> = cardRepository.changeKEPExplicit(
                    params.cardService,
                    params.passportService,
                    params.cardProfile,
                    params.pinNew
                )
                if (changeKepResult is Failure) {
                    return changeKepResult
                }
                (changeKepResult as Success).value

                return Success(true)
            }
            else -> return Success(true)
        }
    }
}

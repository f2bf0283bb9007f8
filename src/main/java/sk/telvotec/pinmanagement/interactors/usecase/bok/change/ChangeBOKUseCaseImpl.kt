/*
 * Changes the BOK on a card, choosing the procedure by card profile type. COSMO cards get a single
 * repository call with the old and new values. CardOS cards go through master-file selection, PACE
 * authentication with a key built from the current value, and then an explicit change. Each step
 * runs only after the one before succeeds, and the first Failure is returned as is.
 */
package sk.telvotec.pinmanagement.interactors.usecase.bok.change

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.pinmanagement.data.params.ChangePinParams

/**
 * Use case implementation for changing the BOK.
 */
class ChangeBOKUseCaseImpl(private val cardRepository: CardRepository) : ChangeBOKUseCase {
    /**
     * Each step's Success value is thrown away, so callers only ever get Success(true) or the
     * unchanged Failure of the step that stopped the flow.
     */
    override suspend operator fun invoke(params: ChangePinParams): Result<Boolean> {
        when (params.cardProfile.cardProfileType) {
            // On COSMO cards one call with both pin and pinNew does the whole change, so no
            // separate selection or PACE step is made here.
            CardProfileType.COSMO -> {
                when (val changeResult = cardRepository.changeBOK(
                    params.cardService,
                    params.passportService,
                    params.cardProfile,
                    params.pin,
                    params.pinNew
                )) {
                    is Success -> changeResult.value
                    is Failure -> return changeResult
                }
            }

            // The order matters here: the explicit change at the end gets only pinNew, so the
            // current value reaches the card only through the PACE key built earlier in this
            // branch.
            CardProfileType.CARD_OS -> {
                when (val selectResult = cardRepository.selectMasterFile(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )) {
                    is Success -> selectResult.value
                    is Failure -> return selectResult
                }

                // The PACE key is built from the current value (params.pin), not the new one.
                val paceKey = when (val pinResult = cardRepository.createPINKey(params.pin)) {
                    is Success -> {
                        pinResult.value
                    }
                    is Failure -> return pinResult
                }

                when (val paceResult = cardRepository.performPace(
                    params.passportService, paceKey, false
                )) {
                    is Success -> paceResult.value
                    is Failure -> {
                        // An invalid CAN on CardOS cards triggers a BOK status read before failing
                        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
                            // A CANInvalidException triggers a BOK status read, but its value is
                            // ignored. The PACE failure is still returned at the end, unless the
                            // status read fails too; then that failure is returned instead.
                            if (paceResult.exception is CANInvalidException) {
                                when (val bokStatus = cardRepository.getBOKStatus(
                                    params.cardService,
                                    params.passportService,
                                    params.cardProfile
                                )) {
                                    is Success -> bokStatus.value
                                    is Failure -> return bokStatus
                                }
                            }
                        }
                        return paceResult
                    }
                }

                // This runs only after PACE has succeeded, and only the new value is sent.
                when (val changeResult = cardRepository.changeBOKExplicit(
                    params.cardService,
                    params.passportService,
                    params.cardProfile,
                    params.pinNew
                )) {
                    is Success -> changeResult.value
                    is Failure -> return changeResult
                }
            }
            else -> {}
        }
        // Profile types other than COSMO and CARD_OS make no card calls but still end here with
        // Success(true).
        return Success(true)
    }
}

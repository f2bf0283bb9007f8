/*
 * Sets a new BOK by unblocking it, then resets secure messaging and selects the master file again.
 * The three repository calls run strictly in order, and the first Failure is returned unchanged.
 */
package sk.telvotec.pinmanagement.interactors.usecase.bok.changeWithPuk

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.pinmanagement.data.params.UnblockPinParams

/**
 * Use case implementation for changing the BOK using PUK.
 */
class ChangeBOKWithPUKUseCaseImpl(private val cardRepository: CardRepository) :
    ChangeBOKWithPUKUseCase {
    override suspend operator fun invoke(params: UnblockPinParams): Result<Boolean> {
        // Only newPIN is passed; the unblock is the step that actually sets the new value.
        when (val unblockResult = cardRepository.unblockBOK(
            params.cardService,
            params.passportService,
            params.cardProfile,
            params.newPIN
        )) {
            is Success -> unblockResult.value
            is Failure -> return unblockResult
        }

        // If this step fails, its Failure is returned even though the unblock before it has
        // already succeeded.
        when (val resetResult = cardRepository.resetSecureMessaging(
            params.cardService,
            params.passportService,
            params.cardProfile
        )) {
            is Success -> resetResult.value
            is Failure -> return resetResult
        }

        when (val selectResult = cardRepository.selectMasterFile(
            params.cardService,
            params.passportService,
            params.cardProfile
        )) {
            is Success -> selectResult.value
            is Failure -> return selectResult
        }

        // Reached only when all three steps succeed; their Success values are not used.
        return Success(true)
    }
}

package sk.telvotec.pinmanagement.interactors.usecase.bok.unblock

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.pinmanagement.data.params.UnblockPinParams

/**
 * Carries out the unblock step by handing every field of the parameters to the card repository's
 * unblockBOK, in the order it declares them.
 */
class UnblockBOKUseCaseImpl(
    @JvmField val cardRepository: CardRepository
) : UnblockBOKUseCase {
    override suspend fun invoke(params: UnblockPinParams): Result<Boolean> {
        // Any success value from the repository is dropped and replaced by true, while a Failure
        // is returned as the same object.
        return when (val result = cardRepository.unblockBOK(
            params.cardService,
            params.passportService,
            params.cardProfile,
            params.newPIN
        )) {
            is Success -> Success(true)
            is Failure -> result
        }
    }
}

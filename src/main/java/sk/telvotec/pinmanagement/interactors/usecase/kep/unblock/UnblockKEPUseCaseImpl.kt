package sk.telvotec.pinmanagement.interactors.usecase.kep.unblock

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.pinmanagement.data.params.UnblockPinWithoutPinParams

/**
 * Unblocks the KEP PIN; on CARD_OS the unblock is wrapped in QES app selection and a return to the
 * master file.
 */
class UnblockKEPUseCaseImpl(
    private val cardRepository: CardRepository
) : UnblockKEPUseCase {
    override suspend operator fun invoke(
        params: UnblockPinWithoutPinParams
    ): Result<Boolean> {
        //Select QES app for CardOS
        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
            val selectQESAppResult: Result<Unit> = cardRepository.selectQesApp(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            if (selectQESAppResult is Failure) {
                return selectQESAppResult
            }
            selectQESAppResult.value
        }

        // Runs for every profile type; only CARD_OS needs the app selected first.
        val unblockKepResult: Result<Unit> = cardRepository.unblockKEP(
            params.cardService,
            params.passportService,
            params.cardProfile
        )
        if (unblockKepResult is Failure) {
            return unblockKepResult
        }
        unblockKepResult.value

        // Skipped when the unblock fails. A failure here is returned even though the PIN was
        // already unblocked.
        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
            val selectMasterFileResult: Result<Unit> = cardRepository.selectMasterFile(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            if (selectMasterFileResult is Failure) {
                return selectMasterFileResult
            }
            selectMasterFileResult.value
        }

        return Success(true)
    }
}

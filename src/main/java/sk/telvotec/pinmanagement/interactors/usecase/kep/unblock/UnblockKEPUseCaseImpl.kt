/*
 * Unblocks the KEP PIN without asking the user for a PIN, around the repository's unblockKEP call.
 * For CARD_OS profiles, the QES application is selected before the unblock and the master file is
 * selected after it. Other profile types get only the unblock call. The first Failure is returned
 * at once, so no later command is sent; otherwise the result is Success(true).
 */
package sk.telvotec.pinmanagement.interactors.usecase.kep.unblock

import net.sf.scuba.smartcards.ResponseAPDU
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.pinmanagement.data.params.UnblockPinWithoutPinParams

class UnblockKEPUseCaseImpl(
    private val cardRepository: CardRepository
) : UnblockKEPUseCase {
    override suspend operator fun invoke(
        params: UnblockPinWithoutPinParams
    ): Result<Boolean> {
        //Select QES app for CardOS
        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
            val selectQESAppResult: Result<ResponseAPDU> = cardRepository.selectQesApp(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            if (selectQESAppResult is Failure) {
                return selectQESAppResult
            }
            (selectQESAppResult as Success).value
        }

        // Only the card service, passport service and profile are passed, and the response APDU is
        // not checked beyond Success or Failure.
        val unblockKepResult: Result<ResponseAPDU> = cardRepository.unblockKEP(
            params.cardService,
            params.passportService,
            params.cardProfile
        )
        if (unblockKepResult is Failure) {
            return unblockKepResult
        }
        (unblockKepResult as Success).value

        // The master file is reselected only after a successful unblock; if unblockKEP fails, the
        // method returns with the QES application still selected.
        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
            val selectMasterFileResult: Result<ResponseAPDU> = cardRepository.selectMasterFile(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            // A failure here is returned even though the unblock itself already succeeded on the
            // card.
            if (selectMasterFileResult is Failure) {
                return selectMasterFileResult
            }
            (selectMasterFileResult as Success).value
        }

        return Success(true)
    }
}

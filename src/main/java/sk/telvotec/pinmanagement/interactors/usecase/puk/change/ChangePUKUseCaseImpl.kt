/*
 * Changes a card's PUK through the card repository, and the card profile type decides the path.
 * For CARD_OS it selects the master file, derives a key from params.pin and runs PACE with it
 * before calling changePUKExplicit with params.pinNew; the first Failure on the way is returned
 * unchanged. COSMO is refused with a CardServiceException, and any other type gets Success(true)
 * without contacting the card.
 */
package sk.telvotec.pinmanagement.interactors.usecase.puk.change

import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.pinmanagement.data.params.ChangePinParams

class ChangePUKUseCaseImpl(
    val cardRepository: CardRepository
) : ChangePUKUseCase {
    override suspend operator fun invoke(
        params: ChangePinParams
    ): Result<Boolean> {
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> return Failure(CardServiceException("Action change PUK not supported"))
            CardProfileType.CARD_OS -> {
                with(cardRepository) {
                    val masterFile = selectMasterFile(
                        params.cardService,
                        params.passportService,
                        params.cardProfile
                    )
                    if (masterFile is Failure) return masterFile
                    val pukKeyStatus = createPUKKey(params.pin)
                    if (pukKeyStatus is Failure) return pukKeyStatus
                    // The cast cannot fail, because a Failure from createPUKKey has already
                    // returned on the line above.
                    val pukKey = (pukKeyStatus as Success).value
                    val paceStatus = performPace(params.passportService, pukKey, false)
                    if (paceStatus is Failure) return paceStatus
                }
            }

            else -> return Success(true)
        }

        // Only the CARD_OS branch reaches this call, since the COSMO and else branches both return
        // inside the when; the change runs only after PACE with the current value has succeeded.
        cardRepository.changePUKExplicit(
            params.cardService,
            params.passportService,
            params.cardProfile,
            params.pinNew
        ).also {
            when (it) {
                is Success -> {}
                is Failure -> return it
            }
        }

        return Success(true)
    }
}

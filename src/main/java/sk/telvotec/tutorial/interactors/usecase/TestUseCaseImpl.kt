/*
 * Runs the card test by passing the parameters' card service, passport service and card profile to
 * the card repository and returning its response result unchanged.
 */
package sk.telvotec.tutorial.interactors.usecase

import net.sf.scuba.smartcards.ResponseAPDU
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.tutorial.data.TestParams

class TestUseCaseImpl(
    private val cardRepository: CardRepository
) : TestUseCase {

    override suspend fun invoke(params: TestParams): Result<ResponseAPDU> {
        return cardRepository.test(params.cardService, params.passportService, params.cardProfile)
    }
}

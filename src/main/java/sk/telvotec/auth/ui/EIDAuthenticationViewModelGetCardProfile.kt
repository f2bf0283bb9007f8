/*
 * Detects the inserted card's profile and type, which is the first step of the chain shown here.
 * On success the profile is stored in cardProfile and getBOKState is called. A failure goes to
 * handleException with the card profile load state.
 */
package sk.telvotec.auth.ui

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.GetCardProfileParams

internal suspend fun EIDAuthenticationViewModel.getCardProfileLaunch() {
    // Load data
    val params = GetCardProfileParams(
        cardService = cardService,
        passportService = passportService,
    )
    when (val result = getCardProfileUseCase(params)) {
        is Success -> {
            result.value.also {
                logMessage(message = "Authentication: Get card profile - success")
                logMessage(message = "Authentication: Get card profile -  " + it.cardProfileType.name)
                logMessage(message = "Authentication: Card type -  " + it.cardType.infoUrl)

                // Setting property
                cardProfile = it

                // The BOK state step builds its params from cardProfile, so the assignment above
                // must come before this call.
                getBOKState()
            }
        }

        is Failure -> {
            result.exception.also {
                logMessage(message = "Authentication: Get card profile - error")
                logMessage(throwable = it, message = "Authentication: Get card profile - exception")

                // Post data to the live data or some exception handling here...
                handleException(exception = it, dataLoadState = _cardProfileLoadState)

            }
        }
    }
}

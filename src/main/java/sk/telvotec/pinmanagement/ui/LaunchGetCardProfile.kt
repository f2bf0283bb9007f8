/*
 * Extension on the PIN management view model that fetches the card profile through its use case,
 * using the model's card and passport services. On success the profile is stored on the model and
 * the process is started or resumed; on failure the exception goes to the shared handler with the
 * card profile load state.
 */
package sk.telvotec.pinmanagement.ui

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.GetCardProfileParams

suspend fun EIDPinManagementViewModel.launchGetCardProfile() {
    val params = GetCardProfileParams(
        cardService = cardService,
        passportService = passportService
    )
    when (val result = getCardProfileUseCase.invoke(params)) {
        is Success -> {
            val cardProfile = result.value
            logMessage("PIN management: Get card profile - success")
            logMessage("PIN management: Get card profile -  ${cardProfile.cardProfileType.name}")
            logMessage("PIN management: Card type -  ${cardProfile.cardType.infoUrl}")

            // Stored before startOrResumeProcess, because later steps such as reading the PIN
            // state pass this cardProfile into their parameters.
            this.cardProfile = cardProfile
            startOrResumeProcess()
        }

        is Failure -> {
            val exception = result.exception
            logMessage("PIN management: Get card profile - error")
            logMessage(exception, "PIN management: Get card profile - exception")

            handleException(exception, _cardProfileLoadState)
        }
    }
}

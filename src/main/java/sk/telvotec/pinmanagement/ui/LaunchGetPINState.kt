/*
 * Reads the PIN state using the model's services and the card profile it already holds, so
 * cardProfile must be set before this runs. Both branches clear isLoadingData. Success stores the
 * result, marks it loaded, posts it and continues with the pending action; failure sends the
 * exception to the handler with the same data load state.
 */
package sk.telvotec.pinmanagement.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.pinmanagement.data.params.GetPinStateParams

suspend fun EIDPinManagementViewModel.launchGetPINState() {
    val params = GetPinStateParams(
        cardService = cardService,
        passportService = passportService,
        cardProfile = cardProfile
    )
    when (val result = getPinStateUseCase.invoke(params)) {
        is Success -> {
            val pinStateResult = result.value
            logMessage("PIN management: Get PIN state - success")
            isLoadingData = false

            // Result and loaded flag are set before posting and before continueWithAction, so
            // anything triggered by those steps sees the new state.
            this.pinStateResult = pinStateResult
            pinStateResultLoaded = true
            _dataLoadState.postValue(DataLoadState.Success(pinStateResult))
            continueWithAction()
        }

        is Failure -> {
            val exception = result.exception
            logMessage("PIN management: Get PIN state - error")
            logMessage(exception, "PIN management: Get PIN state - exception")
            isLoadingData = false

            handleException(exception, _dataLoadState)
        }
    }
}

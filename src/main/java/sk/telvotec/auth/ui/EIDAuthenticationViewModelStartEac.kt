/*
 * Starts EAC using the idPICC from PACE, the cached init-session response and getFinalChat(). On
 * success it caches the start-EAC response and passes its session id, module, method, step, status
 * and card commands on to executeAPDUs. On failure it clears the loading flag and either posts the
 * error or cancels EAC.
 */
package sk.telvotec.auth.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsUseCaseParams
import sk.telvotec.core.data.interactors.params.StartEacUseCaseParams
import sk.telvotec.eidexceptions.EacFailedException

/**
 * Requires initSessionResponseCached from initSessionLaunch, or the !! throws.
 */
internal suspend fun EIDAuthenticationViewModel.startEacLaunch(idPICC: String) {
    val params = StartEacUseCaseParams(
        cardService, passportService,
        cardProfile, idPICC, serverAddress, initSessionResponseCached!!, getFinalChat()
    )
    val result = startEacUseCase.invoke(params)
    if (result is Success) {
        val response = result.value
        logMessage("Authentication: Start EAC - success")
        isLoadingData = false
        // The response is cached before executeAPDUs, and cardService and serverAddress are the
        // only APDU params not taken from it.
        startEacResponseCached = response

        val paramsAPDU = ExecuteAPDUsUseCaseParams(
            cardService,
            serverAddress,
            response.sessionId,
            response.module,
            response.method,
            response.step,
            response.status,
            response.input.commands
        )
        executeAPDUs(paramsAPDU)
    }

    if (result is Failure) {
        val error = result.exception
        logMessage("Authentication: Start EAC - error")
        logMessage(error, "Authentication: Start EAC - exception")

        isLoadingData = false

        // Only an EacFailedException is shown to observers as an error state; every other
        // exception ends the flow through cancelEac.
        if (error is EacFailedException) {
            _startEacLoadState.postValue(DataLoadState.Error(error))
        } else {
            cancelEac(exception = error)
        }
    }
}

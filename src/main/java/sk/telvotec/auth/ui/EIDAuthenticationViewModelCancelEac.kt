/*
 * Asks the server to cancel an EAC session and makes one post to the cancel load state about the
 * outcome. The caller may pass the error that caused the cancel. That error always wins over the
 * cancel call's own result, so observers learn why the session ended and not only whether the
 * cancel went through.
 */
package sk.telvotec.auth.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.CancelEacUseCaseParams

internal suspend fun EIDAuthenticationViewModel.cancelEacLaunch(
    sessionId: String,
    module: String,
    method: String,
    error: Throwable?,
) {
    // Load data
    val params = CancelEacUseCaseParams(
        serverAddress = serverAddress,
        sessionId = sessionId,
        module = module,
        method = method,
    )
    when (val result = cancelEacUseCase(params)) {
        is Success -> {
            result.value.also {
                logMessage("Authentication: Cancel EAC - success")

                // Post data to the live data
                if (error != null) {
                    // Even when the cancel succeeds, a cancel caused by an earlier error is posted
                    // as an error, so it is never read as a normal finish.
                    _cancelEacLoadState.postValue(DataLoadState.Error(error = error))
                } else {
                    _cancelEacLoadState.postValue(DataLoadState.Success(data = true))
                }
            }
        }

        is Failure -> {
            result.exception.also {
                logMessage(message = "Authentication: Cancel EAC - error")
                logMessage(throwable = it, message = "Authentication: Cancel EAC - exception")

                // A cancel that follows a failure still reports that failure.
                _cancelEacLoadState.postValue(DataLoadState.Error(error ?: it))
            }
        }
    }
}

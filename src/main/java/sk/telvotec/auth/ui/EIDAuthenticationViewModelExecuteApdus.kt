/*
 * Runs one round of APDU exchange and decides whether the server-driven exchange goes on or ends.
 * Each successful response is cached. Unless its step is "close", the response is fed back through
 * executeAPDUs with the session, module, method, step, status and commands the server returned, so
 * rounds repeat until the server sends close. On close it posts the final AuthenticationResult and
 * resets the stored state. On failure it either posts the error or passes it to cancelEac.
 */
package sk.telvotec.auth.ui

import java.net.URLEncoder

import sk.telvotec.auth.data.result.AuthenticationResult
import sk.telvotec.auth.data.result.AuthenticationResultAction
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsUseCaseParams
import sk.telvotec.eidexceptions.EacFailedException

internal suspend fun EIDAuthenticationViewModel.executeAPDUsLaunch(
    params: ExecuteAPDUsUseCaseParams,
) {
    // Load data
    when (val result = executeAPDUsUseCase(params)) {
        is Success -> {
            result.value.also {
                logMessage(message = "Authentication: Execute APDUs - success")

                execAPDUsResponseCached = it

                //Process data
                if (it.step == "close") {
                    // The session id is URL-encoded so characters such as spaces or & cannot break
                    // the query string added to refreshAddress.
                    val completionUrl = "$refreshAddress?eDoc_session=${URLEncoder.encode(it.sessionId, "utf-8")}"
                    // For example, a hash of 123456789 gives 6789, while a short hash such as -42
                    // is kept whole, sign included.
                    val verificationCode = it.sessionId.hashCode().toString().takeLast(4)

                    _executeAPDUsLoadState.postValue(
                        DataLoadState.Success(
                            AuthenticationResult(
                                resultAction = authenticationParameters.resultAction,
                                refreshAddress = completionUrl,
                                verificationCode = verificationCode,
                            )
                        )
                    )

                    // Parameters are kept only for RETURN_RESULT, and they are cleared after the
                    // post, whose result already captured the action.
                    if (authenticationParameters.resultAction != AuthenticationResultAction.RETURN_RESULT) {
                        authenticationParameters.clear()
                    }
                    clearResponses()
                } else {
                    executeAPDUs(
                        executeAPDUsUseCaseParams = ExecuteAPDUsUseCaseParams(
                            cardService = cardService,
                            serverAddress = serverAddress,
                            sessionId = it.sessionId,
                            module = it.module,
                            method = it.method,
                            step = it.step,
                            status = it.status,
                            commands = it.input.commands,
                        )
                    )
                }
            }
        }

        is Failure -> {
            result.exception.also {
                logMessage(message = "Authentication: Execute APDUs - error")
                logMessage(throwable = it, message = "Authentication: Execute APDUs - exception")

                // Post data to the live data or some exception handling here...
                if (it is EacFailedException) {
                    // An EacFailedException goes straight to observers, while any other failure
                    // triggers cancelEac with that exception.
                    _executeAPDUsLoadState.postValue(DataLoadState.Error(it))
                } else {
                    cancelEac(exception = it)
                }
            }
        }
    }
}

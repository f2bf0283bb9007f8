/*
 * Runs the init-session step, using the card and passport services, cardProfile, serverAddress and
 * the cached init-EAC response. On success it caches the session response and the GDPR data and
 * then moves on to getBOKState. On failure it logs the error and passes it to handleException with
 * _initSessionLoadState.
 */
package sk.telvotec.auth.ui

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.InitSessionUseCaseParams

/**
 * Requires initEacResponseCached from initEacLaunch, or the !! throws.
 */
internal suspend fun EIDAuthenticationViewModel.initSessionLaunch() {
    // Because the params are built before invoke, a null initEacResponseCached throws here and
    // never reaches _initSessionLoadState.
    val params = InitSessionUseCaseParams(
        cardService,
        passportService,
        cardProfile,
        serverAddress,
        initEacResponseCached!!
    )
    val result = initSessionUseCase.invoke(params)
    if (result is Success) {
        val response = result.value
        logMessage("Authentication: Init session - success")
        // Cached before getBOKState because startEacLaunch later reads initSessionResponseCached!!.
        initSessionResponseCached = response.response
        gdprDataCached = response.gdprData
        // Now check BOK
        getBOKState()
    }

    if (result is Failure) {
        val error = result.exception
        logMessage("Authentication: Init session - error")
        logMessage(error, "Authentication: Init session - exception")
        handleException(error, _initSessionLoadState)
    }
}

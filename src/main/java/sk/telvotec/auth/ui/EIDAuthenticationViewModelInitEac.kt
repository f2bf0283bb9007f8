/*
 * Runs the init-EAC step for EIDAuthenticationViewModel by sending the API key pair and the token
 * URL through initEacUseCase. On success it rejects the SDK if its version is below the minimum
 * the server asks for. Otherwise it caches the server address, the refresh address and the
 * response, and then calls initSession. On failure it logs the error and passes it to
 * handleException with _initEacLoadState.
 */
package sk.telvotec.auth.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.InitEacUseCaseParams
import sk.telvotec.core.utils.common.SDKUtils
import sk.telvotec.eidexceptions.UnsupportedSDKVersionException

internal suspend fun EIDAuthenticationViewModel.initEacLaunch() {
    // tcTokenUrl!! throws before the use case runs if no token URL was set, so that case never
    // reaches the Failure branch.
    val params = InitEacUseCaseParams(
        authenticationParameters.apiKeyId,
        authenticationParameters.apiKeyValue,
        authenticationParameters.tcTokenUrl!!,
    )
    val result = initEacUseCase.invoke(params)
    if (result is Success) {
        val response = result.value
        logMessage("Authentication: Init EAC - success")

        // Example: "12" gives 12, while text that does not parse leaves 0, so the version check
        // below then always passes.
        var minClientVersion = 0
        try {
            minClientVersion = response.input.minClientVersion.toInt()
        } catch (e: Exception) {
            // An unparsable version is treated as 0
        }
        if (SDKUtils.VERSION_CODE < minClientVersion){
            _initEacLoadState.postValue(
                    DataLoadState.Error(
                            UnsupportedSDKVersionException("Min client version supported: $minClientVersion")
                    )
            )
            // Returning here skips the caching and initSession, so the cached fields keep whatever
            // they held before.
            return
        }

        // These must be cached before initSession, because initSessionLaunch reads serverAddress and
        // initEacResponseCached!!.
        serverAddress = response.input.serverAddress
        refreshAddress = response.input.refreshAddress
        initEacResponseCached = response
        // Now init session
        initSession()
    }

    // Success and Failure are checked separately, so a result that is neither one produces no
    // state and no log.
    if (result is Failure) {
        val error = result.exception
        logMessage("Authentication: Init EAC - error")
        logMessage(error, "Authentication: Init EAC - exception")
        handleException(error, _initEacLoadState)
    }
}

/*
 * Wraps the authentication service so that each EAC call returns a Result whose Success holds only
 * responses the server did not mark as failed. Every method forwards its params to the matching
 * service method, and a service Failure is passed back unchanged. A successful response whose
 * status code is "failed" is turned into a Failure carrying EacFailedException with the server's
 * status text. Cancellation is the one call whose response status is not inspected.
 */
package sk.telvotec.auth.interactors.repository

import sk.telvotec.auth.interactors.network.service.AuthenticationService
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.CancelEacParams
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsParams
import sk.telvotec.core.data.interactors.params.InitEacParams
import sk.telvotec.core.data.interactors.params.InitSessionParams
import sk.telvotec.core.data.interactors.params.StartEacParams
import sk.telvotec.core.data.network.response.CancelEacResponse
import sk.telvotec.core.data.network.response.ExecAPDUsResponse
import sk.telvotec.core.data.network.response.InitEacResponse
import sk.telvotec.core.data.network.response.InitSessionResponse
import sk.telvotec.core.data.network.response.StartEacResponse
import sk.telvotec.eidexceptions.EacFailedException

internal class AuthenticationRepositoryImpl(
    private val authenticationService: AuthenticationService
) : AuthenticationRepository {

    /**
     * Any response from the service, including one whose status code is "failed", comes back as
     * Success; only a service Failure is returned as a Failure.
     */
    override suspend fun cancelEac(
        params: CancelEacParams
    ): Result<CancelEacResponse> {
        return when (val result = authenticationService.cancelEac(params)) {
            is Success -> Success(result.value)

            is Failure -> result
        }
    }

    override suspend fun execAPDUs(
        params: ExecuteAPDUsParams
    ): Result<ExecAPDUsResponse> {
        return when (val result = authenticationService.execAPDUs(params)) {
            is Success -> {
                val response = result.value
                // The match is exact and case-sensitive, so any other code, for example "ok" or
                // "FAILED", leaves the response as Success.
                if (response.status.code == "failed") {
                    // The server's status text is handed to EacFailedException, so the caller gets
                    // the server's reason along with the Failure.
                    Failure(EacFailedException(response.status.text))
                } else {
                    Success(response)
                }
            }

            is Failure -> result
        }
    }

    override suspend fun initEac(params: InitEacParams): Result<InitEacResponse> {
        return when (val result = authenticationService.initEac(params)) {
            is Success -> {
                val response = result.value
                if (response.status.code == "failed") {
                    Failure(EacFailedException(response.status.text))
                } else {
                    Success(response)
                }
            }

            is Failure -> result
        }
    }

    /**
     * initSession applies the same "failed" status check as initEac and startEac, so a session the
     * server rejects also comes back as EacFailedException rather than as a response.
     */
    override suspend fun initSession(params: InitSessionParams): Result<InitSessionResponse> {
        return when (val result = authenticationService.initSession(params)) {
            is Success -> {
                val response = result.value
                if (response.status.code == "failed") {
                    Failure(EacFailedException(response.status.text))
                } else {
                    Success(response)
                }
            }

            is Failure -> result
        }
    }

    override suspend fun startEac(params: StartEacParams): Result<StartEacResponse> {
        return when (val result = authenticationService.startEac(params)) {
            is Success -> {
                val response = result.value
                if (response.status.code == "failed") {
                    Failure(EacFailedException(response.status.text))
                } else {
                    Success(response)
                }
            }

            is Failure -> result
        }
    }
}

/*
 * Builds the cancel request for an EAC session from the caller's parameters and sends it through
 * the authentication repository, returning the repository's Result unchanged.
 */
package sk.telvotec.auth.interactors.usecase.cancelEac

import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.core.data.interactors.params.CancelEacParams
import sk.telvotec.core.data.interactors.params.CancelEacUseCaseParams
import sk.telvotec.core.data.network.base.Status
import sk.telvotec.core.data.network.request.CancelEACRequestBody
import sk.telvotec.core.data.network.response.CancelEacResponse

internal class CancelEacUseCaseImpl(
    private val authenticationRepository: AuthenticationRepository
) : CancelEacUseCase {

    override suspend fun invoke(params: CancelEacUseCaseParams): Result<CancelEacResponse> {
        // The cancellation is sent as step "cancel" with status code "failed" and text
        // "Cancelled". Session, module and method come straight from the caller.
        val body = CancelEACRequestBody(
            sessionId = params.sessionId,
            module = params.module,
            method = params.method,
            step = "cancel",
            status = Status(
                code = "failed",
                text = "Cancelled"
            )
        )

        // The server address from the use-case params becomes the request URL and is paired with
        // the cancel body.
        val authParams = CancelEacParams(
            url = params.serverAddress,
            cancelEACRequest = body
        )

        // Neither this method nor the repository's cancelEac checks the status, so any server
        // reply arrives as Success and only a service Failure propagates.
        return authenticationRepository.cancelEac(authParams)
    }
}

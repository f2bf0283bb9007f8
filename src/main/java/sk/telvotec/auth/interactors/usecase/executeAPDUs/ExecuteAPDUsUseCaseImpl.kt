/*
 * Runs a list of APDU commands on the card through the card repository, then sends the card's
 * responses to the server through the authentication repository. The card step has to succeed
 * first. If it fails, its exception comes back in a new Failure and nothing is sent. The reply to
 * the send comes back unchanged.
 */
package sk.telvotec.auth.interactors.usecase.executeAPDUs

import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsParams
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsUseCaseParams
import sk.telvotec.core.data.network.request.ExecAPDUsRequestBody
import sk.telvotec.core.data.network.request.data.ExecAPDUsOutputData
import sk.telvotec.core.data.network.response.ExecAPDUsResponse
import sk.telvotec.core.interactors.repository.CardRepository

class ExecuteAPDUsUseCaseImpl(
        private val cardRepository: CardRepository,
        private val authenticationRepository: AuthenticationRepository,
        private val timberLogger: TimberCrashLogger
) : ExecuteAPDUsUseCase {

    override suspend operator fun invoke(params: ExecuteAPDUsUseCaseParams): Result<ExecAPDUsResponse> {
        logMessage("Execute APDUs")
        val executeResult = cardRepository.executeAPDUList(params.cardService, params.commands)
        if(executeResult is Failure) {
            return Failure(executeResult.exception)
        }
        // The Failure case has already returned, so this cast only narrows the type so that value
        // can be read.
        executeResult as Success

        // request
        val reqBody = ExecAPDUsRequestBody(params.sessionId, params.module, params.method, params.step, params.status, ExecAPDUsOutputData(executeResult.value))
        val execAPDUsParams = ExecuteAPDUsParams(params.serverAddress, reqBody)

        logMessage("Send responses")
        // Whatever the repository returns, success or failure, goes straight back to the caller.
        return authenticationRepository.execAPDUs(execAPDUsParams)
    }

    private fun logMessage(message: String) {
        timberLogger.d(message)
    }
}

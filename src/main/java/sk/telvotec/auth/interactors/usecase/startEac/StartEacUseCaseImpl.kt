/*
 * Runs the card side of an EAC handshake through CardRepository, then sends a start request to the
 * server through AuthenticationRepository. The steps run in a fixed order: trust points, the CVC
 * chain, EF Card Security, an extra step for COSMO or CARD_OS profiles, chip authentication, then
 * the request. Any Failure is returned at once, so later card commands and the network call are
 * skipped. The request body combines session fields from the cached init-session response with the
 * data read from the card.
 */
package sk.telvotec.auth.interactors.usecase.startEac

import android.util.Base64
import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.StartEacParams
import sk.telvotec.core.data.interactors.params.StartEacUseCaseParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.network.request.StartEacRequestBody
import sk.telvotec.core.data.network.request.data.StartEacOutputData
import sk.telvotec.core.data.network.response.StartEacResponse
import sk.telvotec.core.interactors.repository.CardRepository

class StartEacUseCaseImpl(
        private val cardRepository: CardRepository,
        private val authenticationRepository: AuthenticationRepository,
        private val timberLogger: TimberCrashLogger
) : StartEacUseCase{
    override suspend fun invoke(params: StartEacUseCaseParams): Result<StartEacResponse> {
        logMessage("Get trust points")
        // The value is kept for the request body, where it is sent as a one-element list.
        val trustPointsResult = cardRepository.getTrustPoints(params.cardService, params.passportService, params.cardProfile)
        val trustPoints = when(trustPointsResult){
            is Failure -> return trustPointsResult
            is Success -> trustPointsResult.value
        }

        logMessage("Execute CVC chain")
        val cvcResult = cardRepository.executeCVCChain(params.passportService, params.cardProfile)
        // The value is not used; this step only has to succeed before the card is read further.
        when(cvcResult){
            is Failure -> return cvcResult
            is Success -> cvcResult.value
        }

        logMessage("Get EF Card Security")
        val efCardSecurityResult = cardRepository.getEfCardSecurity(params.cardService, params.passportService, params.cardProfile)
        val efCardSecurity = when(efCardSecurityResult){
            is Failure -> return efCardSecurityResult
            is Success -> Base64.encodeToString(efCardSecurityResult.value.bytes, Base64.NO_WRAP)
        }

        // Any other profile skips this extra step and goes straight to chip authentication.
        when(params.cardProfile.cardProfileType){
            CardProfileType.COSMO -> {
                logMessage("Select EID App - Cosmo")
                val selectResult = cardRepository.selectEidApp(params.cardService, params.passportService, params.cardProfile)
                when(selectResult){
                    is Failure -> return selectResult
                    is Success -> selectResult.value
                }
            }
            CardProfileType.CARD_OS -> {
                logMessage("MSE SET AT - CardOS")
                val mseResult = cardRepository.mseSetAT(params.cardService, params.passportService, params.cardProfile)
                when(mseResult){
                    is Failure -> return mseResult
                    is Success -> mseResult.value
                }
            }
            else -> Unit
        }

        // Entry 0 is read as X and entry 1 as Y. If the list has fewer than two entries, or the
        // Base64 is malformed, an exception is thrown here instead of a Failure being returned.
        val ephemeralKeyX = Base64.decode(params.initSessionResponseCached.input.ephemeralPubKey[0], Base64.NO_WRAP)
        val ephemeralKeyY = Base64.decode(params.initSessionResponseCached.input.ephemeralPubKey[1], Base64.NO_WRAP)

        logMessage("Perform chip authentication")
        val chipResult = cardRepository.performChipAuthentication(
                params.cardService,
                params.passportService,
                params.cardProfile,
                ephemeralKeyX,
                ephemeralKeyY
        )
        when(chipResult){
            is Failure -> return chipResult
            is Success -> chipResult.value
        }

        logMessage("Send request")
        // Session identity and state come unchanged from the cached init-session response. The
        // output data holds only what this call gathered or was given.
        val body = StartEacRequestBody(
                sessionId = params.initSessionResponseCached.sessionId,
                module = params.initSessionResponseCached.module,
                method = params.initSessionResponseCached.method,
                step = params.initSessionResponseCached.step,
                status = params.initSessionResponseCached.status,
                outputData = StartEacOutputData(
                        finalChat = params.finalChat,
                        efCardSecurity = efCardSecurity,
                        trustPoints = listOf(trustPoints),
                        idPicc = params.idPICC
                )
        )

        val startEacParams = StartEacParams(
                url = params.serverAddress,
                startEacRequest = body
        )

        // The server's Result, whether Success or Failure, is returned as is.
        return authenticationRepository.startEac(startEacParams)
    }

    private fun logMessage(message: String){
        // Messages go out at debug level through the injected logger.
        timberLogger.d(message)
    }
}

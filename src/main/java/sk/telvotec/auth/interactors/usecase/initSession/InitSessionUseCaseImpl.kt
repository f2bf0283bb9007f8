/*
 * Reads a card type info URL from the smart card, sends it to the authentication server to start a
 * session, and turns the server's reply into GDPR data for display. invoke first selects the
 * master file, then takes the CardOS or Cosmo path to read the URL, then builds the request from
 * the cached EAC response. It then decodes the terminal certificate description and collects the
 * chat lists. Each card and network step returns a Result, and the first Failure is returned at
 * once, so later steps do not run.
 */
package sk.telvotec.auth.interactors.usecase.initSession

import android.util.Base64
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.CardServiceException
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.DLSequence
import org.bouncycastle.asn1.DLTaggedObject
import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.InitSessionParams
import sk.telvotec.core.data.interactors.params.InitSessionUseCaseParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.Chat
import sk.telvotec.core.data.interactors.result.GDPRData
import sk.telvotec.core.data.interactors.result.InitSessionResult
import sk.telvotec.core.data.network.request.InitSessionRequestBody
import sk.telvotec.core.data.network.request.data.InitSessionOutputData
import sk.telvotec.core.interactors.repository.CardRepository
import java.io.ByteArrayInputStream

/**
 * The two repositories do the card and server work, the dispatchers supply the IO context for
 * parsing, and the logger records step messages and parse errors.
 */
class InitSessionUseCaseImpl(
    private val cardRepository: CardRepository,
    private val authenticationRepository: AuthenticationRepository,
    private val appDispatchers: AppDispatchers,
    private val timberLogger: TimberCrashLogger
) : InitSessionUseCase {
    override suspend operator fun invoke(params: InitSessionUseCaseParams): Result<InitSessionResult> {
        logMessage("Select Master file")
        // Only success matters here; the value is discarded and the card stays on the master file
        // for the profile-specific steps.
        when (val selectMasterFileResult = cardRepository.selectMasterFile(params.cardService, params.passportService, params.cardProfile)) {
            is Success -> selectMasterFileResult.value
            is Failure -> return selectMasterFileResult
        }

        // An ICAO profile fails here with a CardServiceException, before any further card command
        // is sent.
        val cardTypeInfoUrlResult = when (params.cardProfile.cardProfileType) {
            CardProfileType.CARD_OS -> getCardOSInfoUrl(params)
            CardProfileType.COSMO -> getCosmoInfoUrl(params)
            CardProfileType.ICAO -> Failure(CardServiceException("Unsupported card type: ICAO"))
        }

        val cardTypeInfoUrl = when (cardTypeInfoUrlResult) {
            is Success -> cardTypeInfoUrlResult.value
            is Failure -> return cardTypeInfoUrlResult
        }

        logMessage("Send request")
        // Five fields are copied unchanged from the cached init EAC response, so the server can
        // match this request to that earlier step; the card URL is the only new data.
        val initSessionRequestBody =
            InitSessionRequestBody(
                params.initEacResponseCached.sessionId,
                params.initEacResponseCached.module,
                params.initEacResponseCached.method,
                params.initEacResponseCached.step,
                params.initEacResponseCached.status,
                InitSessionOutputData(cardTypeInfoUrl)
            )

        val initSessionParams =
            InitSessionParams(
                url = params.serverAddress,
                initSessionRequest = initSessionRequestBody
            )

        val initSessionResponseResult = authenticationRepository.initSession(initSessionParams)

        val initSessionResponse = when (initSessionResponseResult) {
            is Success -> initSessionResponseResult.value
            is Failure -> return initSessionResponseResult
        }

        // Decoding uses NO_WRAP and runs outside the try below, so a malformed string throws from
        // invoke instead of becoming a Failure.
        val terminalCertDescriptionBase64 = initSessionResponse.input.description
        val decodedBytes = Base64.decode(terminalCertDescriptionBase64, Base64.NO_WRAP)
        return withContext(appDispatchers.IO) {
            // Fields that could not be read before a parse error stay empty
            var providerName = ""
            var providerAddress = ""
            var providerInfo = ""
            try {
                val asn1InputStream = ASN1InputStream(ByteArrayInputStream(decodedBytes))
                // If the top object is not a DLSequence, the cast throws and is caught below,
                // leaving all three provider fields empty.
                val topLevel = asn1InputStream.readObject() as DLSequence
                asn1InputStream.close()
                // Elements 3, 4 and 5 must be tagged objects; their inner values are read as
                // strings. With a five-element sequence, name and address are filled, index 5
                // throws, and info stays empty.
                providerName = (topLevel.getObjectAt(3) as DLTaggedObject).baseObject.toString()
                providerAddress = (topLevel.getObjectAt(4) as DLTaggedObject).baseObject.toString()
                providerInfo = (topLevel.getObjectAt(5) as DLTaggedObject).baseObject.toString()
            } catch (e: Exception) {
                // Parse errors are only logged, and the method still returns Success with whatever
                // fields were read.
                timberLogger.d(e)
            }

            val requiredChats = arrayListOf<Chat>()
            // Each raw entry is wrapped in a Chat in server order; an empty list gives an empty
            // chat list.
            for (data in initSessionResponse.input.requiredChat) {
                requiredChats.add(Chat(data))
            }

            val optionalChats = arrayListOf<Chat>()
            for (data in initSessionResponse.input.optionalChat) {
                optionalChats.add(Chat(data))
            }

            val gdprData = GDPRData(
                optionalChat = optionalChats,
                providerInfo = providerInfo,
                providerName = providerName,
                requiredChat = requiredChats,
                providerAddress = providerAddress
            )

            val initSessionInfo = InitSessionResult(
                gdprData = gdprData,
                response = initSessionResponse
            )
            Success(initSessionInfo)
        }
    }

    /**
     * Succeeds only if the eID app select, the URL read and the master file reselect all succeed;
     * a failure at any step returns that Failure.
     */
    suspend fun getCardOSInfoUrl(params: InitSessionUseCaseParams): Result<String> {
        logMessage("Select EID App - CardOS")
        when (val selectEidAppResult = cardRepository.selectEidApp(params.cardService, params.passportService, params.cardProfile)) {
            is Success -> selectEidAppResult.value
            is Failure -> return selectEidAppResult
        }

        logMessage("Get card type info URL - CardOS")
        val cardTypeInfoUrlResult = cardRepository.getCardTypeInfoUrl(params.cardService, params.passportService, params.cardProfile)
        val cardTypeInfoUrl = when (cardTypeInfoUrlResult) {
            is Success -> cardTypeInfoUrlResult.value
            is Failure -> return cardTypeInfoUrlResult
        }

        // Reselecting the master file leaves the card where invoke put it before this path, but a
        // failure here discards the URL already read.
        logMessage("Select Master file")
        when (val selectMasterFileResult = cardRepository.selectMasterFile(params.cardService, params.passportService, params.cardProfile)) {
            is Success -> selectMasterFileResult.value
            is Failure -> return selectMasterFileResult
        }

        return Success(cardTypeInfoUrl)
    }

    /**
     * The URL result is returned as is, and unlike the CardOS path the master file is not
     * reselected afterwards.
     */
    suspend fun getCosmoInfoUrl(params: InitSessionUseCaseParams): Result<String> {
        logMessage("Select EF ATR File - Cosmo")
        when (val selectEfATRFileResult = cardRepository.selectEfATRFile(params.cardService, params.passportService, params.cardProfile)) {
            is Success -> selectEfATRFileResult.value
            is Failure -> return selectEfATRFileResult
        }

        logMessage("Get card type info URL - Cosmo")
        return cardRepository.getCardTypeInfoUrl(params.cardService, params.passportService, params.cardProfile)
    }
    /**
     * Messages go to the crash logger at debug level, giving a trail of which card step was
     * reached.
     */
    fun logMessage(message: String) {
        timberLogger.d(message)
    }
}

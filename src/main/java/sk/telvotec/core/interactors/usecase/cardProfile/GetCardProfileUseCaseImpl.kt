/*
 * Works out the profile and type of the card reached through the services in GetCardProfileParams,
 * and refuses to run on a device that RootBeer reports as rooted. invoke checks for rooting, asks
 * CardRepository for the profile, and then calls getCardType. getCardType selects the master file
 * and fetches an info URL through a Cosmo-specific or CardOS-specific sequence of card commands.
 * That URL is matched against CardType.infoUrl, and the match is written into the profile before
 * it is returned. Each repository Failure is returned at once, so no further card commands follow
 * a failed step.
 */
package sk.telvotec.core.interactors.usecase.cardProfile

import android.content.Context
import com.scottyab.rootbeer.RootBeer
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.GetCardProfileParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CardType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.DeviceRootedException

class GetCardProfileUseCaseImpl(
    private val appDispatchers: AppDispatchers,
    private val context: Context,
    private val cardRepository: CardRepository,
    private val timberLogger: TimberCrashLogger
) : GetCardProfileUseCase {

    override suspend fun invoke(params: GetCardProfileParams): Result<CardProfile> {
        logMessage("Check device rooted")
        // Root detection runs on the IO dispatcher rather than the caller's. A rooted result
        // returns before any card command is sent.
        val isDeviceRooted = withContext(appDispatchers.IO) { RootBeer(context).isRooted }
        if (isDeviceRooted) {
            logMessage("Device is rooted")
            return Failure(DeviceRootedException())
        }

        logMessage("Get card profile")
        // The profile returned here is the object that is later mutated and returned, and its
        // cardProfileType decides which branch getCardType takes.
        val profile =
            when (val getCardProfileResult = cardRepository.getCardProfile(params.cardService)) {
                is Success -> {
                    getCardProfileResult.value
                }
                is Failure -> return getCardProfileResult
            }

        logMessage("Get card type")
        val cardType = when (val getCardTypeResult = getCardType(params, profile)) {
            is Success -> {
                getCardTypeResult.value
            }
            is Failure -> return getCardTypeResult
        }

        logMessage("Set card type")
        // The card type is set on the same profile instance the repository returned, so no copy is
        // made.
        profile.cardType = cardType
        return Success(profile)
    }

    private suspend fun getCosmoInfoUrl(
        params: GetCardProfileParams,
        profile: CardProfile
    ): Result<String> {
        logMessage("Select EF ATR file - Cosmo")
        // The selected value is thrown away; only a Failure matters here, and it stops the info
        // URL from being read when the EF ATR file could not be selected.
        when (val selectEfATRFileResult = cardRepository.selectEfATRFile(
            params.cardService,
            params.passportService,
            profile
        )) {
            is Success -> {
                selectEfATRFileResult.value
            }
            is Failure -> return selectEfATRFileResult
        }
        logMessage("Get card type info URL - Cosmo")
        return cardRepository.getCardTypeInfoUrl(
            params.cardService, params.passportService, profile
        )
    }

    private suspend fun getCardOSInfoUrl(
        params: GetCardProfileParams,
        profile: CardProfile
    ): Result<String> {
        logMessage("Select EID app - CardOS")
        when (val selectEidAppResult = cardRepository.selectEidApp(
            params.cardService,
            params.passportService,
            profile
        )) {
            is Failure -> {
                val exception = selectEidAppResult.exception
                // Status word 0x9002 from the select is tolerated; any other card error aborts
                if (exception is CardServiceException && exception.sw != 0x9002) {
                    return Failure(exception)
                }
            }
            is Success -> {
                // On both a Success and a tolerated status word, the method goes on to read the
                // info URL.
                selectEidAppResult.value
            }
        }
        logMessage("Get card type info URL - CardOS")
        val cardTypeInfoUrl =
            when (val getCardTypeInfoUrlResult = cardRepository.getCardTypeInfoUrl(
                params.cardService, params.passportService, profile
            )) {
                is Success -> {
                    getCardTypeInfoUrlResult.value
                }
                is Failure -> return getCardTypeInfoUrlResult
            }
        // The master file is selected again after the URL is read. If this select fails, the whole
        // call fails even though the URL was already read.
        logMessage("Select master file")
        when (val selectMasterFileResult = cardRepository.selectMasterFile(
            params.cardService, params.passportService, profile
        )) {
            is Success -> {
                selectMasterFileResult.value
            }
            is Failure -> return selectMasterFileResult
        }
        return Success(cardTypeInfoUrl)
    }

    private suspend fun getCardType(
        params: GetCardProfileParams,
        profile: CardProfile
    ): Result<CardType> {
        logMessage("Select master file")
        // The master file is selected first for every profile type, ICAO included, before the
        // per-type branch runs.
        when (val selectMasterFileResult = cardRepository.selectMasterFile(
            params.cardService, params.passportService, profile
        )) {
            is Success -> {
                selectMasterFileResult.value
            }
            is Failure -> return selectMasterFileResult
        }
        val getCardTypeInfoUrlResult: Result<String> = when (profile.cardProfileType) {
            CardProfileType.COSMO -> {
                getCosmoInfoUrl(params, profile)
            }
            CardProfileType.CARD_OS -> {
                getCardOSInfoUrl(params, profile)
            }
            // ICAO profiles skip the URL lookup and always end in a Failure, so they never reach
            // the CardType match.
            CardProfileType.ICAO -> Failure(CardServiceException("Unsupported card type: ICAO"))
        }
        val cardTypeInfoUrl = when (getCardTypeInfoUrlResult) {
            is Success -> getCardTypeInfoUrlResult.value
            is Failure -> return getCardTypeInfoUrlResult
        }
        logMessage("Check card type")
        // The match uses exact string equality and returns the first enum constant, in declaration
        // order, whose infoUrl equals the URL. If the URL matches no constant, the call fails with
        // a message that includes the URL.
        val cardType =
            CardType.values().firstOrNull { cardType -> cardType.infoUrl == cardTypeInfoUrl }
                ?: return Failure(
                    CardServiceException("Unsupported card type: $cardTypeInfoUrl")
                )
        return Success(cardType)
    }

    private fun logMessage(message: String) {
        // Every step is logged at debug level through the injected logger.
        timberLogger.d(message)
    }
}

/*
 * Reports the state of a card's BOK and PUK as a pair of BOKState values by turning card
 * repository results and PIN exceptions into states. invoke reads the BOK state first and stops on
 * failure, then reads the PUK state and combines both into a GetBOKStateResult. On CardOS cards,
 * getBOKState first checks the remaining activation tries and selects the master file before
 * querying status. When a non-COSMO card reports the PUK as blocked, getPUKState confirms this
 * through checkPUKBlockState, which uses generalAuthenticate.
 */
package sk.telvotec.core.interactors.usecase.bokState

import java.math.BigInteger

import net.sf.scuba.smartcards.CardServiceException

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.GetBOKStatusParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.GetBOKStateResult
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException

/**
 * Reads the BOK and PUK states from the card.
 */
internal class GetBOKStateUseCaseImpl(
    private val cardRepository: CardRepository
) : GetBOKStateUseCase {

    /**
     * Used only when the PUK status reports blocked on non-COSMO cards; misuses the generalAuthenticate
     * command to determine the PUK state.
     */
    suspend fun checkPUKBlockState(params: GetBOKStatusParams): Result<BOKState> {
        // The outcome of generalAuthenticate is read as the PUK state: success or an invalid-PIN
        // error both mean the PUK is still usable.
        val result = cardRepository.generalAuthenticate(
            params.cardService,
            params.passportService,
            params.cardProfile
        )
        return when (result) {
            is Success -> Success(BOKState.OK)
            is Failure -> when (val exception = result.exception) {
                is PINInvalidException -> Success(BOKState.OK)
                is PINSuspendedException -> Success(BOKState.SUSPENDED)
                is PINNotActivatedException -> Success(BOKState.NOT_ACTIVATED)
                is PINBlockedException -> {
                    Success(BOKState.BLOCKED)
                }
                else -> {
                    // Errors that are not PIN exceptions still produce a state rather than a
                    // Failure, so this method always returns Success.
                    if (exception is CardServiceException) {
                        if (exception.sw == 0x6982) { // PIN operation not authorised
                            Success(BOKState.NOT_ACTIVATED)
                        } else {
                            Success(BOKState.BLOCKED)
                        }
                    } else {
                        Success(BOKState.BLOCKED)
                    }
                }
            }
        }
    }

    suspend fun getBOKState(params: GetBOKStatusParams): Result<BOKState> {
        // Only CardOS cards run the applet selection and activation check; other profiles go
        // straight to the status query.
        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
            // On CardOS cards select the eID applet and check whether the BOK is activated
            cardRepository.selectEidApp(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            val availRepTries = cardRepository.checkBOKActivated(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            // If checkBOKActivated fails, its error is ignored and the status query still runs.
            if (availRepTries is Success) {
                // The bytes are read as a signed big-endian number, so [0x03] gives 3 tries and
                // the check continues, while [0x00] gives 0 and [0xFF] gives -1, and both of these
                // return NOT_ACTIVATED.
                val availTries = BigInteger(availRepTries.value.data)
                if (availTries.toLong() <= 0) {
                    return Success(BOKState.NOT_ACTIVATED)
                }
            }
            // The master file is selected again before the BOK status query, and a failed
            // selection is returned unchanged as the Failure.
            val selectMasterFile = cardRepository.selectMasterFile(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
            when (selectMasterFile) {
                is Success -> {} // do nothing
                is Failure -> return selectMasterFile
            }
        }
        val result = cardRepository.getBOKStatus(
            params.cardService,
            params.passportService,
            params.cardProfile
        )
        // PIN exceptions map to states, and for INVALID the exception's code becomes the counter;
        // any other exception stays a Failure, unlike in the PUK path.
        return when (result) {
            is Success -> Success(BOKState.OK)
            is Failure -> when (val exception = result.exception) {
                is PINInvalidException -> Success(BOKState.INVALID.apply { counter = exception.code })
                is PINSuspendedException -> Success(BOKState.SUSPENDED)
                is PINNotActivatedException -> Success(BOKState.NOT_ACTIVATED)
                is PINBlockedException -> Success(BOKState.BLOCKED)
                else -> Failure(exception)
            }
        }
    }

    suspend fun getPUKState(params: GetBOKStatusParams): Result<BOKState> {
        val result = cardRepository.getPUKStatus(
            params.cardService,
            params.passportService,
            params.cardProfile
        )
        return when (result) {
            is Success -> Success(BOKState.OK)
            is Failure -> when (val exception = result.exception) {
                is PINInvalidException -> Success(BOKState.OK)
                is PINSuspendedException -> Success(BOKState.SUSPENDED)
                is PINNotActivatedException -> Success(BOKState.NOT_ACTIVATED)
                is PINBlockedException -> {
                    // A blocked report is accepted as it is on COSMO cards; on other profiles it
                    // is checked again through checkPUKBlockState.
                    if (params.cardProfile.cardProfileType == CardProfileType.COSMO) {
                        Success(BOKState.BLOCKED)
                    } else {
                        checkPUKBlockState(params)
                    }
                }
                else -> Success(BOKState.BLOCKED)
            }
        }
    }

    /**
     * The BOK state is read before the PUK state, and a BOK failure means the PUK is never
     * queried.
     */
    override suspend operator fun invoke(params: GetBOKStatusParams): Result<GetBOKStateResult> {
        val bokStateResult = getBOKState(params)
        when (bokStateResult) {
            is Success -> {} // do nothing
            is Failure -> return bokStateResult
        }
        // Because the Failure branch returned above, bokStateResult is known to be a Success here.
        val bokState = bokStateResult.value

        // verify puk state
        val pukStatusResult = getPUKState(params)
        return when (pukStatusResult) {
            is Success -> {
                val pukState = pukStatusResult.value
                // The result pairs the BOK and PUK states in that order.
                Success(GetBOKStateResult(bokState, pukState))
            }
            is Failure -> pukStatusResult
        }
    }
}

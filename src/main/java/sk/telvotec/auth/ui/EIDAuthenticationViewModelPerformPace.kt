/*
 * Runs one PACE exchange with the card through performPACEUseCase and picks the next step from
 * paceType. After CAN it either chains straight into BOK PACE with bokCached, or it reports that
 * BOK entry is needed. After BOK it clears the cached secrets, reports success and starts EAC with
 * the PACE result. On failure it clears the loading flag and maps the PIN state to a prompt, a
 * cancel or handleException.
 */
package sk.telvotec.auth.ui

import android.nfc.TagLostException
import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException

internal suspend fun EIDAuthenticationViewModel.performPaceLaunch(paceType: PACEType, securePin: SecureString, resetSecureMessaging: Boolean) {
    val params = PerformPACEParams(
        cardService,
        passportService,
        cardProfile,
        paceType,
        securePin,
        returnIdPICC = true,
        resetSecureMessaging = resetSecureMessaging
    )
    val result = performPACEUseCase.invoke(params)

    if (result is Success) {
        val pace = result.value
        logMessage("Authentication: Perform PACE - success")

        when (paceType) {
            PACEType.CAN -> {
                isLoadingData = false

                // Returning after the chained BOK call skips the BOK-required state, because that
                // nested call posts its own outcome.
                if (bokCached != null) {
                    performPACE(bokCached, PACEType.BOK)
                    return
                }

                // PACE successful
                _performPACELoadState.postValue(DataLoadState.Success(PINType.BOK))
            }

            PACEType.BOK -> {
                canCached = null
                bokCached = null
                // PACE successful, start EAC
                _performPACELoadState.postValue(DataLoadState.Success(PINType.NONE))
                startEac(pace)
            }

            else -> {
                _performPACELoadState.postValue(
                        DataLoadState.Error(
                            CardServiceException("Invalid PIN action for PACE")
                        )
                )
            }
        }
    }

    if (result is Failure) {
        val error = result.exception
        logMessage("Authentication: Perform PACE - error")
        logMessage(error, "Authentication: Perform PACE - exception")

        isLoadingData = false

        // After a TagLostException the cached CAN and BOK are kept, so a later performPACE can
        // still use them; every other error clears them.
        if (error !is TagLostException) {
            canCached = null
            bokCached = null
        }

        // A suspended PIN is posted as Success(PINType.CAN) rather than an error, so observers ask
        // for the CAN next.
        if (error is PINSuspendedException) {
            _performPACELoadState.postValue(DataLoadState.Success(PINType.CAN))
        } else if (error is PINBlockedException || error is PINNotActivatedException) {
            cancelEac(exception = error)
        } else {
            handleException(error, _performPACELoadState)
        }
    }
}

/*
 * Runs PACE against the card with the given secret used as a CAN, without asking for the chip
 * identifier, and resets secure messaging only when requested. Success posts true to the PACE load
 * state and goes on to read the PIN state. Failure clears isLoadingData, drops the cached CAN if
 * the card rejected it, and hands the exception to the handler with the PACE load state.
 */
package sk.telvotec.pinmanagement.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.eidexceptions.CANInvalidException

suspend fun EIDPinManagementViewModel.launchPerformPACE(
    securePin: SecureString,
    resetSecureMessaging: Boolean
) {
    val params = PerformPACEParams(
        cardService = cardService,
        passportService = passportService,
        cardProfile = cardProfile,
        paceType = PACEType.CAN,
        securePin = securePin,
        returnIdPICC = false,
        resetSecureMessaging = resetSecureMessaging
    )

    when (val result = performPACEUseCase.invoke(params)) {
        is Success -> {
            logMessage("PIN management: Perform PACE - success")
            _performPACELoadState.postValue(DataLoadState.Success(true))

            getPINState()
        }

        is Failure -> {
            val exception = result.exception
            logMessage("PIN management: Perform PACE - error")
            logMessage(exception, "PIN management: Perform PACE - exception")
            // Only the failure branch clears the loading flag; on success it stays set while the
            // PIN state is read.
            isLoadingData = false

            // A rejected CAN must not be reused
            if (exception is CANInvalidException) {
                canCached = null
            }

            handleException(exception, _performPACELoadState)
        }
    }
}

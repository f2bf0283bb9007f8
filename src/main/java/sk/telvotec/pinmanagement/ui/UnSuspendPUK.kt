/*
 * Sends a PUK to the card over PACE through the un-suspend use case, inside the view model's
 * coroutine scope. The result goes to the un-suspend PUK load state. Both outcomes end with
 * reloadData(true), so the refresh runs whether or not the card accepted the PUK.
 */
package sk.telvotec.pinmanagement.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.secureString.SecureString

fun EIDPinManagementViewModel.launchUnSuspendPUK(securePin: SecureString) {
    viewModelScope.launch {
        val performPACEParams =
            PerformPACEParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                paceType = PACEType.PUK,
                securePin = securePin,
                returnIdPICC = false
            )
        when (val result = unSuspendPINUseCase(performPACEParams)) {
            is Success -> {
                logMessage("PIN management: Un-suspend PUK - success")
                _unSuspendPUKLoadState.postValue(DataLoadState.Success(true))
                reloadData(true)
            }
            is Failure -> {
                val exception = result.exception
                logMessage("PIN management: Un-suspend PUK - error")
                logMessage(exception, "PIN management: Un-suspend PUK - exception")
                // handleException receives the load state itself and decides which error value the
                // UI sees, while the success path above posts Success(true) directly.
                handleException(exception, _unSuspendPUKLoadState)
                reloadData(true)
            }
        }
    }
}

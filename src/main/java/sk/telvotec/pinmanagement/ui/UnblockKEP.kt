/*
 * Unblocks KEP through its use case, passing only the card service, passport service and card
 * profile with no PIN, and reports on the unblock KEP load state. Success posts Success(true) and
 * failure goes through handleException. Both then call reloadData(true), so the refresh does not
 * depend on the outcome.
 */
package sk.telvotec.pinmanagement.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.pinmanagement.data.params.UnblockPinWithoutPinParams

/**
 * Unblock KEP triggers the unblockKEP use case
 */
fun EIDPinManagementViewModel.launchUnblockKEP() {
    viewModelScope.launch {
        val unblockPinWithoutPinParams =
            UnblockPinWithoutPinParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile
            )
        when (val result = unblockKEPUseCase(unblockPinWithoutPinParams)) {
            is Success -> {
                logMessage("PIN management: Unblock KEP - success")
                _unblockKEPLoadState.postValue(DataLoadState.Success(true))
                reloadData(true)
            }
            is Failure -> {
                val exception = result.exception
                logMessage("PIN management: Unblock KEP - error")
                logMessage(exception, "PIN management: Unblock KEP - exception")
                handleException(exception, _unblockKEPLoadState)
                reloadData(true)
            }
        }
    }
}

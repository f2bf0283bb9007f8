/*
 * Submits a new BOK to the card through the unblock BOK use case and reports on the unblock BOK
 * load state, posting Success(PINType.NONE) on success. On failure, cached PIN fields are first
 * cleared according to the exception type. The error is then passed on and data is reloaded with
 * false rather than true.
 */
package sk.telvotec.pinmanagement.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.pinmanagement.data.params.UnblockPinParams

/**
 * Unblock BOK triggers the unblockBOK use case
 *
 * @param secureBokNew New BOK PIN
 */
fun EIDPinManagementViewModel.launchUnblockBOK(secureBokNew: SecureString) {
    viewModelScope.launch {
        val unblockPinParams =
            UnblockPinParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                newPIN = secureBokNew
            )
        when (val result = unblockBOKUseCase(unblockPinParams)) {
            is Success -> {
                logMessage("PIN management: Unblock BOK - success")
                _unblockBOKLoadState.postValue(DataLoadState.Success(PINType.NONE))
                reloadData(true)
            }
            is Failure -> {
                val exception = result.exception
                logMessage("PIN management: Unblock BOK - error")
                logMessage(exception, "PIN management: Unblock BOK - exception")
                // A PINInvalidException discards every cached value, the PUK included. A
                // PINNotMatchingException keeps the PUK and old PIN and drops only the two new
                // entries, and any other exception leaves all fields as they are. launchVerifyPUK
                // needs both puk and pinNew to skip asking for a new BOK, so clearing them changes
                // its next success path.
                when (exception) {
                    is PINInvalidException -> {
                        puk = null; pinOld = null; pinNew = null; pinNewConfirm = null
                    }
                    is PINNotMatchingException -> {
                        pinNew = null; pinNewConfirm = null
                    }
                }
                handleException(exception, _unblockBOKLoadState)
                reloadData(false)
            }
        }
    }
}

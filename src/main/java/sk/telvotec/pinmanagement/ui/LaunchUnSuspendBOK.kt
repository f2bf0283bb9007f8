/*
 * Lifts a suspension by calling the un-suspend use case with PACE parameters built around the
 * given BOK secret. Success posts true to the un-suspend load state; failure passes the exception
 * to the handler with that state. Both branches then call reloadData(true), so the view model
 * reloads whether or not the un-suspend worked.
 */
package sk.telvotec.pinmanagement.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.secureString.SecureString

suspend fun EIDPinManagementViewModel.launchUnSuspendBOK(secureBok: SecureString) {
    val params = PerformPACEParams(
        cardService = cardService,
        passportService = passportService,
        cardProfile = cardProfile,
        paceType = PACEType.BOK,
        securePin = secureBok,
        returnIdPICC = false
    )

    when (val result = unSuspendPINUseCase.invoke(params)) {
        is Success -> {
            logMessage("PIN management: Un-suspend BOK - success")
            _unSuspendBOKLoadState.postValue(DataLoadState.Success(true))
            reloadData(true)
        }

        is Failure -> {
            val exception = result.exception
            logMessage("PIN management: Un-suspend BOK - error")
            logMessage(exception, "PIN management: Un-suspend BOK - exception")

            handleException(exception, _unSuspendBOKLoadState)
            reloadData(true)
        }
    }
}

/*
 * Sets a new BOK through unblockBOKUseCase, whose params take only the new value and no old BOK,
 * then reports the outcome on the with-PUK load state. Success posts DataLoadState.Success and
 * forces a tag reload. Failure clears entry fields by exception type, passes the exception to
 * handleException and reloads without forcing a tag read.
 */
package sk.telvotec.pinmanagement.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.pinmanagement.data.params.UnblockPinParams

internal suspend fun EIDPinManagementViewModel.runChangeBOKWithPUK(secureBokNew: SecureString) {
    val unblockBOKParams = UnblockPinParams(cardService, passportService, cardProfile, secureBokNew)
    val unblockBOKResult = unblockBOKUseCase(unblockBOKParams)
    unblockBOKResult.let { result ->
        if (result is Success) {
            logMessage("PIN management: Change BOK with PUK - success")

            // The success value carries PINType.NONE and is posted before reloadData, but
            // postValue delivers asynchronously, so observers may receive it after the reload has
            // begun.
            _changeBOKWithPUKLoadState.postValue(DataLoadState.Success(PINType.NONE))
            reloadData(forceReadFromTag = true)
        }

        if (result is Failure) {
            result.exception.let { exception ->
                logMessage("PIN management: Change BOK with PUK - error")
                logMessage(exception, "PIN management: Change BOK with PUK - exception")
                // An invalid code clears puk, pinOld and both new-value fields, while a mismatch
                // keeps puk and pinOld.
                when (exception) {
                    is PINInvalidException -> {
                        puk = null
                        pinOld = null
                        pinNew = null
                        pinNewConfirm = null
                    }
                    is PINNotMatchingException -> {
                        pinNew = null
                        pinNewConfirm = null
                    }
                }

                handleException(exception, _changeBOKWithPUKLoadState)
                // Success forces a tag read, but failure reloads with forceReadFromTag = false.
                reloadData(forceReadFromTag = false)
            }
        }
    }
}

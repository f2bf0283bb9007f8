/*
 * Changes the KEP code through changeKEPUseCase, using the same ChangePinParams shape as the BOK
 * and PUK changes, and reports the result on the KEP load state. Success posts
 * DataLoadState.Success, while failure clears entry fields by exception type and hands the
 * exception to handleException. Each path ends with a reload.
 */
package sk.telvotec.pinmanagement.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.pinmanagement.data.params.ChangePinParams

/**
 * Unlike the BOK and PUK changes, KEP reloads with forceReadFromTag = false after both success and
 * failure.
 */
internal suspend fun EIDPinManagementViewModel.runChangeKEP(kep: SecureString, kepNew: SecureString) {
    val changeKEPParams = ChangePinParams(cardService, passportService, cardProfile, kep, kepNew)
    // The suspend call returns a result that is checked against Success and then Failure; a result
    // of neither type ends the function with no post and no reload.
    val changeKEPResult = changeKEPUseCase(changeKEPParams)
    changeKEPResult.let { result ->
        if (result is Success) {
            logMessage("PIN management: Change KEP - success")

            _changeKEPLoadState.postValue(DataLoadState.Success(PINType.NONE))
            reloadData(forceReadFromTag = false)
        }

        if (result is Failure) {
            result.exception.let { exception ->
                logMessage("PIN management: Change KEP - error")
                logMessage(exception, "PIN management: Change KEP - exception")
                // Only the two listed exception types clear fields; for any other, the stored
                // entries survive into the reload.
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

                handleException(exception, _changeKEPLoadState)
                reloadData(forceReadFromTag = false)
            }
        }
    }
}

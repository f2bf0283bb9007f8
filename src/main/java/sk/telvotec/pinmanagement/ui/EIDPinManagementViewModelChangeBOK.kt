/*
 * Performs a BOK change on the card through changeBOKUseCase and turns the result into UI state.
 * Success posts DataLoadState.Success, while failure clears cached entry fields by exception type
 * and passes the exception to handleException; both paths then reload.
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
 * Changes BOK from bok to bokNew. Both success and failure reload with forceReadFromTag = true.
 */
internal suspend fun EIDPinManagementViewModel.runChangeBOK(bok: SecureString, bokNew: SecureString) {
    val changeBOKParams = ChangePinParams(cardService, passportService, cardProfile, bok, bokNew)
    // Success and Failure are tested by separate ifs, so a result of any other type posts nothing
    // and triggers no reload.
    val changeBOKResult = changeBOKUseCase(changeBOKParams)
    changeBOKResult.let { result ->
        if (result is Success) {
            logMessage("PIN management: Change BOK - success")

            _changeBOKLoadState.postValue(DataLoadState.Success(PINType.NONE))
            reloadData(forceReadFromTag = true)
        }

        if (result is Failure) {
            result.exception.let { exception ->
                logMessage("PIN management: Change BOK - error")
                logMessage(exception, "PIN management: Change BOK - exception")
                // An invalid code clears all four entry fields and a mismatch only the two
                // new-value fields; other exceptions clear none, since the when has no else
                // branch.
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

                handleException(exception, _changeBOKLoadState)
                reloadData(forceReadFromTag = true)
            }
        }
    }
}

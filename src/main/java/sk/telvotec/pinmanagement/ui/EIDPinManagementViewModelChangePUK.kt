/*
 * Changes the PUK on the card with changePUKUseCase and maps the outcome onto the PUK load state.
 * Success posts DataLoadState.Success, while failure clears stored entry fields and passes the
 * exception to handleException along with the PUK load state.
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
 * Changes PUK from oldPuk to newPuk, reloading with forceReadFromTag = true on both outcomes.
 */
internal suspend fun EIDPinManagementViewModel.runChangePUK(oldPuk: SecureString, newPuk: SecureString) {
    val changePUKParams = ChangePinParams(cardService, passportService, cardProfile, oldPuk, newPuk)
    val changePUKResult = changePUKUseCase(changePUKParams)
    changePUKResult.let { result ->
        if (result is Success) {
            logMessage("PIN management: Change PUK - success")

            _changePUKLoadState.postValue(DataLoadState.Success(PINType.NONE))
            reloadData(forceReadFromTag = true)
        }

        if (result is Failure) {
            result.exception.let { exception ->
                logMessage("PIN management: Change PUK - error")
                logMessage(exception, "PIN management: Change PUK - exception")
                // Unlike the BOK and KEP flows, PINInvalidException here leaves the puk field set
                // and clears only pinOld and the two new-value fields; a mismatch clears just
                // pinNew and pinNewConfirm, and other exceptions clear nothing.
                when (exception) {
                    is PINInvalidException -> {
                        pinOld = null
                        pinNew = null
                        pinNewConfirm = null
                    }
                    is PINNotMatchingException -> {
                        pinNew = null
                        pinNewConfirm = null
                    }
                }

                // handleException is called before reloadData, which matches the success path,
                // where the load state is updated before the reload.
                handleException(exception, _changePUKLoadState)
                reloadData(forceReadFromTag = true)
            }
        }
    }
}

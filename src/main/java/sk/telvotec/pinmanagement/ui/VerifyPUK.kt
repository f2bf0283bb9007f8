/*
 * Checks a PUK against the card through the verify PUK use case and, on success, continues with
 * the step named by the given PINAction. BOK change, BOK unblock and KEP unblock each report on
 * their own load state. The cached puk and pinNew fields, which launchUnblockBOK can clear, decide
 * whether a BOK step runs at once or first asks for a new BOK.
 */
package sk.telvotec.pinmanagement.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.eidexceptions.UnexpectedException
import sk.telvotec.pinmanagement.data.params.VerifyPINParams

/**
 * Verifies the PUK triggers the verifyPUK use case
 *
 * @param pinAction Specific action with method changing depending on the current action
 * @param securePin PUK
 */
fun EIDPinManagementViewModel.launchVerifyPUK(
    pinAction: PINAction,
    securePin: SecureString
) {
    viewModelScope.launch {
        val verifyPinParams =
            VerifyPINParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                pin = securePin
            )

        when (val result = verifyPUKUseCase(verifyPinParams)) {
            is Success -> {
                logMessage("PIN management: Verify PUK - success")
                when (pinAction) {
                    PINAction.BOK_CHANGE_WITH_PUK -> {
                        // With both puk and pinNew cached, the BOK change runs at once with
                        // pinNew. Otherwise Success(PINType.BOK_NEW) is posted so that a new BOK
                        // can be collected first.
                        if (puk != null && pinNew != null) changeBOKWithPUK(pinNew!!)
                        else _changeBOKWithPUKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW))
                    }
                    PINAction.BOK_UNBLOCK -> {
                        // The same rule applies to unblocking. For example, after launchUnblockBOK
                        // nulls pinNew on PINNotMatchingException, a correct PUK takes the else
                        // branch here.
                        if (puk != null && pinNew != null) unblockBOK(pinNew!!)
                        else _unblockBOKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW))
                    }
                    PINAction.KEP_UNBLOCK -> {
                        unblockKEP()
                    }
                    else -> {
                        // Any action outside the three handled ones reports an
                        // UnexpectedException, and always on the unblock BOK load state.
                        _unblockBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid PIN action")))
                    }
                }
            }
            is Failure -> {
                val exception = result.exception // Uchyti aj ked je PIN blocked alebo suspended
                logMessage("PIN management: Verify PUK - error")
                logMessage(exception, "PIN management: Verify PUK - exception")
                // Only suspended or blocked results trigger a reload here, so an invalid PUK and
                // any other error skip it.
                if (exception !is PINInvalidException) {
                    if (exception is PINSuspendedException || exception is PINBlockedException) reloadData(true)
                }
                // For any other action, no load state receives the failure.
                when (pinAction) {
                    PINAction.BOK_CHANGE_WITH_PUK -> handleException(exception, _changeBOKWithPUKLoadState)
                    PINAction.BOK_UNBLOCK -> handleException(exception, _unblockBOKLoadState)
                    PINAction.KEP_UNBLOCK -> handleException(exception, _unblockKEPLoadState)
                    else -> {}
                }
            }
        }
    }
}

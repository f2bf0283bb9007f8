/*
 * Reads the card's BOK and PUK state and decides whether authentication may go on. It needs
 * cardProfile, which getCardProfileLaunch sets before it calls getBOKState. The result is stored
 * in bokStateResult. OK, INVALID and SUSPENDED continue through startOrResumeProcess, while
 * BLOCKED and NOT_ACTIVATED halt the flow by posting the state to _getBokLoadState.
 */
package sk.telvotec.auth.ui

import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.GetBOKStatusParams

internal suspend fun EIDAuthenticationViewModel.getBokStateLaunch() {
    // Load data
    val params = GetBOKStatusParams(
        cardService = cardService,
        passportService = passportService,
        cardProfile = cardProfile,
    )
    when (val result = getBOKStateUseCase(params)) {
        is Success -> {
            result.value.also {
                logMessage(message = "Authentication: BOK state - " + it.bokState.name)
                logMessage(message = "Authentication: PUK state - " + it.pukState.name)
                bokStateResult = it

                // Post data to the live data
                when (it.bokState) {
                    BOKState.OK -> {
                        startOrResumeProcess()
                    }

                    BOKState.BLOCKED -> {
                        // This is posted as Success, not Error, because the read worked and
                        // observers need the blocking state itself to show the user.
                        _getBokLoadState.postValue(DataLoadState.Success(data = it.bokState))
                    }

                    // INVALID and SUSPENDED proceed exactly like OK. Any state not listed posts
                    // nothing and does not resume the process.
                    BOKState.INVALID -> {
                        startOrResumeProcess()
                    }

                    BOKState.SUSPENDED -> {
                        startOrResumeProcess()
                    }

                    BOKState.NOT_ACTIVATED -> {
                        _getBokLoadState.postValue(DataLoadState.Success(data = it.bokState))
                    }

                    else -> {}
                }
            }
        }

        is Failure -> {
            result.exception.also {
                logMessage(message = "Authentication: Get BOK state - error")
                logMessage(throwable = it, message = "Authentication: Get BOK state - exception")

                // Post data to the live data or some exception handling here...
                handleException(exception = it, dataLoadState = _getBokLoadState)
            }
        }
    }
}

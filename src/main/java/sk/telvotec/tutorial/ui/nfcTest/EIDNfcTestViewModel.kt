/*
 * Runs a repeated test on an NFC card. initNfcCommunication wraps the tag as IsoDep and opens a
 * CardService and a PassportService over it, then the profile use case reads the card's profile
 * and, on success, the test use case runs again and again until REQUIRED_SUCCESS_LAUNCH_COUNT
 * successes in a row. Observers see progress and errors through three LiveData streams of
 * DataLoadState. The lateinit services and profile are shared by every step, so getCardProfile and
 * runTest need a successful initNfcCommunication first, and runTest also needs a loaded profile.
 */
package sk.telvotec.tutorial.ui.nfcTest

import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.core.data.interactors.params.GetCardProfileParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.tutorial.data.TestParams
import sk.telvotec.tutorial.interactors.usecase.TestUseCase

class EIDNfcTestViewModel(
    private val getCardProfileUseCase: GetCardProfileUseCase,
    private val testUseCase: TestUseCase,
) :
    ViewModel() {
    private lateinit var isoDepTag: IsoDep
    private lateinit var cardService: CardService
    private lateinit var passportService: PassportService

    private val _nfcInitState = MutableLiveData<DataLoadState<Boolean>>()
    val nfcInitState: LiveData<DataLoadState<Boolean>> = _nfcInitState

    private val _cardProfileLoadState = MutableLiveData<DataLoadState<CardProfileType>>()
    val cardProfileLoadState: LiveData<DataLoadState<CardProfileType>> = _cardProfileLoadState

    private val _testLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val testLoadState: LiveData<DataLoadState<Boolean>> = _testLoadState

    private lateinit var cardProfile: CardProfile


    /**
     * Successful test runs in the current series; compared with REQUIRED_SUCCESS_LAUNCH_COUNT to
     * decide whether to stop.
     */
    private var successLaunchCounter = 0

    fun initNfcCommunication(tag: Tag) {
        _nfcInitState.postValue(DataLoadState.Loading())

        try {
            isoDepTag = IsoDep.get(tag)
            // The transceive timeout is in milliseconds, so each card exchange may wait up to 8
            // seconds.
            isoDepTag.timeout = 8000

            cardService = CardService.getInstance(isoDepTag).apply {
                open()
            }

            // create and open passportService
            passportService = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, true, true)
            passportService.open()
            _nfcInitState.postValue(DataLoadState.Success(true))
            // The profile is loaded only after both services have opened; an exception in any
            // earlier step skips this and posts Error instead.
            getCardProfile()
        } catch (e: Exception) {
            _nfcInitState.postValue(DataLoadState.Error(e))
        }
    }

    fun getCardProfile() {
        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = GetCardProfileParams(
                cardService,
                passportService
            )

            when (val result = getCardProfileUseCase(params)) {
                is Success -> {
                    // On success the profile is only stored, not posted; cardProfileLoadState
                    // receives only failures.
                    cardProfile = result.value
                    // restart the test series unless it has already completed
                    if (successLaunchCounter != REQUIRED_SUCCESS_LAUNCH_COUNT) {
                        // A finished series (counter at 8) is not rerun; otherwise a partial
                        // series restarts from zero, so a counter left at 3 by a failure still
                        // needs 8 fresh successes.
                        successLaunchCounter = 0
                        runTest()
                    }
                }

                is Failure -> {
                    _cardProfileLoadState.postValue(DataLoadState.Error(result.exception))
                }
            }
        }
    }

    fun runTest() {
        _testLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            // Waits 500 ms before each run, so a full series spends at least 4 seconds in delays.
            delay(500)
            val params = TestParams(cardService, passportService, cardProfile)
            when (val result = testUseCase(params)) {
                is Success -> {
                    // repeat until the required number of successful runs is reached
                    successLaunchCounter++
                    if (successLaunchCounter == REQUIRED_SUCCESS_LAUNCH_COUNT) {
                        _testLoadState.postValue(DataLoadState.Success(true))
                    } else {
                        // Each earlier success launches a new coroutine, which posts Loading
                        // again.
                        runTest()
                    }
                }

                is Failure -> {
                    // A failure ends the series and leaves the counter as it is until
                    // getCardProfile resets it.
                    _testLoadState.postValue(DataLoadState.Error(result.exception))
                }
            }
        }
    }

    companion object {
        const val REQUIRED_SUCCESS_LAUNCH_COUNT = 8
    }
}

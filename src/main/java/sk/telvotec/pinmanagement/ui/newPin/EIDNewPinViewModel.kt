/*
 * Runs one NFC session that unblocks or replaces the card's BOK using the PUK, and reports each
 * stage to the UI through separate LiveData streams. A tag is opened into a CardService and a
 * PassportService, the card profile is read, and a PACE channel is set up with the PUK. The new
 * BOK is then sent once it has been entered twice and both entries match. The PUK and the new BOK
 * entries are cached across calls, so a flow cut short by a lost tag can resume on the next tag
 * without asking for them again. A shared counter decides whether SecurityExceptions are shown as
 * a lost tag or as the real error.
 */
package sk.telvotec.pinmanagement.ui.newPin

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.GetCardProfileParams
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.LogUtils
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.eidexceptions.UnexpectedException
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.data.params.UnblockPinParams
import sk.telvotec.pinmanagement.interactors.usecase.bok.changeWithPuk.ChangeBOKWithPUKUseCase

class EIDNewPinViewModel(private val getCardProfileUseCase: GetCardProfileUseCase,
                         private val performPACEUseCase: PerformPACEUseCase,
                         private val changeBOKWithPUKUseCase: ChangeBOKWithPUKUseCase,
                         val timberLogger: TimberCrashLogger) : ViewModel() {

    /**
     * Set by setParameters or initNfcCommunication. Every card operation after that reuses these
     * four objects, so none of them may run before one of those two calls succeeds.
     */
    private lateinit var isoDepTag: IsoDep
    private lateinit var passportService: PassportService
    lateinit var cardService: CardService
    private lateinit var cardProfile: CardProfile

    private val _nfcInitState = MutableLiveData<DataLoadState<Boolean>>()
    val nfcInitState: LiveData<DataLoadState<Boolean>>
        get() = _nfcInitState

    private val _cardProfileLoadState = MutableLiveData<DataLoadState<CardProfileType>>()
    val cardProfileLoadState: LiveData<DataLoadState<CardProfileType>>
        get() = _cardProfileLoadState

    private val _pinEnteredLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val pinEnteredLoadState: LiveData<DataLoadState<Boolean>>
        get() = _pinEnteredLoadState

    private val _performPACELoadState = MutableLiveData<DataLoadState<Boolean>>()
    val performPACELoadState: LiveData<DataLoadState<Boolean>>
        get() = _performPACELoadState

    private val _changeBOKWithPUKLoadState = MutableLiveData<DataLoadState<PINType>>()
    val changeBOKWithPUKLoadState: LiveData<DataLoadState<PINType>>
        get() = _changeBOKWithPUKLoadState


    /**
     * Counts SecurityExceptions seen by isTagConnected and handleException, and is never reset.
     * handleException uses it to report the first three as TagLostException and the real exception
     * from the fourth on.
     */
    private var securityExceptionCounter: Int = 0

    /**
     * Cached entries that outlive a single NFC session. pukCached being non-null is what makes a
     * later card-profile load resume PACE instead of prompting for the PUK again.
     */
    private var pukCached: SecureString? = null
    private var pinNew: SecureString? = null
    private var pinNewConfirm: SecureString? = null

    /**
     * Opens the session in the same way as initNfcCommunication. Here no Loading state is posted
     * first, and no Error state is posted on failure; the exception is only logged.
     */
    fun setParameters(newPinParameters: NewPinParameters) {
        logCurrentDatetime()
        logMessage("New PIN: Init NFC")
        try {
            isoDepTag = IsoDep.get(newPinParameters.tag)
            // IsoDep timeout is in milliseconds, so each exchange with the card may take up to 8
            // seconds.
            isoDepTag.timeout = 8000

            cardService = CardService.getInstance(isoDepTag)
            // The CardService must be open before the PassportService wraps it. The
            // PassportService is opened in turn before any use case receives either of them.
            cardService.open()

            passportService = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, true, true)
            passportService.open()

            _nfcInitState.postValue(DataLoadState.Success(true))
            getCardProfile()
        } catch (exception: Exception) {
            logMessage("New PIN: Init NFC - error")
            logMessage(exception, "New PIN: Init NFC - exception")
        }
    }

    /**
     * Entry point for a newly discovered tag. It posts Loading, then either Success followed by a
     * card-profile load, or Error with the exception that was thrown.
     */
    fun initNfcCommunication(tag: Tag) {
        logCurrentDatetime()
        logMessage("New PIN: Init NFC")

        _nfcInitState.postValue(DataLoadState.Loading())
        try {
            isoDepTag = IsoDep.get(tag)
            isoDepTag.timeout = 8000

            cardService = CardService.getInstance(isoDepTag)
            cardService.open()

            passportService = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, true, true)
            passportService.open()

            _nfcInitState.postValue(DataLoadState.Success(true))

            getCardProfile()
        } catch (exception: Exception) {
            logMessage("New PIN: Init NFC - error")
            logMessage(exception, "New PIN: Init NFC - exception")
            _nfcInitState.postValue(DataLoadState.Error(exception))
        }
    }

    /**
     * Returns false if reading the connection state throws. That includes the case where isoDepTag
     * was never initialised. A SecurityException found directly or as the root cause also advances
     * the shared counter.
     */
    private fun isTagConnected(): Boolean {
        return try {
            isoDepTag.isConnected
        } catch (exception: Exception) {
            if (AppUtils.getRootCause(exception) is SecurityException || exception is SecurityException) {
                securityExceptionCounter++
            }
            false
        }
    }

    /**
     * Runs the profile use case with the open services. On success it stores the profile and hands
     * control to startOrResumeProcess. A failure is routed through handleException onto the
     * profile state.
     */
    fun getCardProfile() {
        logCurrentDatetime()
        logMessage("New PIN: Get card profile")

        _cardProfileLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = GetCardProfileParams(cardService = cardService, passportService = passportService)
            when (val result = getCardProfileUseCase.invoke(params)) {
                is Success -> {
                    val profile = result.value
                    logMessage("New PIN: Get card profile - success")
                    logMessage("New PIN: Get card profile -  ${profile.cardProfileType.name}")
                    logMessage("New PIN: Card type -  ${profile.cardType.infoUrl}")

                    cardProfile = profile
                    startOrResumeProcess()
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("New PIN: Get card profile - error")
                    logMessage(exception, "New PIN: Get card profile - exception")
                    handleException(exception, _cardProfileLoadState)
                }
            }
        }
    }

    /**
     * With no cached PUK, the UI receives the profile type and can prompt for the PUK. With a
     * cached PUK, for example after the tag was lost during PACE and a new tag was read, PACE runs
     * again straight away.
     */
    private fun startOrResumeProcess() {
        when (pukCached) {
            null -> {
                _cardProfileLoadState.postValue(DataLoadState.Success(cardProfile.cardProfileType))
            }
            else -> performPACE(pukCached)
        }
    }

    /**
     * Success(true) is posted before the action is checked. Because LiveData.postValue keeps only
     * the newest pending value, an observer may see only the Error posted for an unsupported
     * action.
     */
    fun onPINEntered(
        pinAction: PINAction,
        pinType: PINType,
        pin: SecureString?
    ) {
        logCurrentDatetime()
        logMessage("New PIN: PIN action - ${pinAction.name}")
        logMessage("New PIN: PIN entered - ${pinType.name}")

        _pinEnteredLoadState.postValue(DataLoadState.Success(true))

        when (pinAction) {
            PINAction.BOK_CHANGE_WITH_PUK -> onBOKChangeWithPUK(pinType, pin)
            else -> { _pinEnteredLoadState.postValue(DataLoadState.Error(UnexpectedException("Action ${pinAction.name} not supported"))) }
        }
    }

    /**
     * Routes each entry by its type. A PUK starts PACE, the first new BOK asks for confirmation,
     * and the confirmation starts the change only if it matches.
     */
    private fun onBOKChangeWithPUK(pinType: PINType, pin: SecureString?) {
        logCurrentDatetime()
        logMessage("New PIN: BOK change with PUK")

        when (pinType) {
            PINType.PUK -> {
                logMessage("New PIN: BOK change with PUK - PUK entered")

                // The PUK is cached before the connection check, so if the tag is already gone,
                // the next tag resumes PACE through startOrResumeProcess.
                pukCached = pin
                if (!isTagConnected()) {
                    _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                    return
                }
                performPACE(pin)
            }
            PINType.BOK_NEW -> {
                logMessage("New PIN: BOK change with PUK - New BOK entered")

                // The first entry is only stored here. Success(BOK_NEW_CONFIRM) tells the UI to
                // ask for the same value again.
                pinNew = pin
                _changeBOKWithPUKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW_CONFIRM))
            }
            PINType.BOK_NEW_CONFIRM -> {
                logMessage("New PIN: BOK change with PUK - New BOK confirmed")

                pinNewConfirm = pin
                // pinEquals also returns true when both values are null. In that case
                // changeBOKWithPUK rejects the null new BOK.
                if (pinEquals(pin, pinNew)) {
                    if (!isTagConnected()) {
                        _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                        return
                    }
                    changeBOKWithPUK(pinNew, pinNewConfirm)
                } else {
                    logMessage("New PIN: BOK change with PUK - BOK not matching")
                    _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(PINNotMatchingException()))
                }
            }
            else -> {
                logMessage("New PIN: BOK change with PUK - Unsupported PIN type: ${pinType.name}")
                _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${pinType.name}")))
            }
        }
    }

    /**
     * Runs PACE with the PUK. If a new BOK is already cached, a successful PACE goes straight on
     * to the change, which is the resume path after a lost tag. Otherwise it posts Success(true)
     * so the UI can ask for the new BOK.
     */
    private fun performPACE(puk: SecureString?) {
        logCurrentDatetime()
        logMessage("New PIN: Perform PACE")
        logMessage("New PIN: PACE type - PUK")
        if (puk == null) {
            logMessage("New PIN: Perform PACE - Invalid PUK value (null)")
            _performPACELoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid PUK value (null)")))
            return
        }

        _performPACELoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = PerformPACEParams(cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                paceType = PACEType.PUK,
                securePin = puk,
                returnIdPICC = false)
            when (val result = performPACEUseCase.invoke(params)) {
                is Success -> {
                    logMessage("New PIN: Perform PACE - success")
                    if (pinNew != null) {
                        changeBOKWithPUK(pinNew, pinNewConfirm)
                    } else {
                        _performPACELoadState.postValue(DataLoadState.Success(true))
                    }
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("New PIN: Perform PACE - error")
                    logMessage(exception, "New PIN: Perform PACE - exception")

                    // The PUK is kept only for TagLostException, so the same PUK is retried only
                    // when the link dropped. Any other failure, including one that handleException
                    // later shows as a lost tag, clears it.
                    if (exception !is TagLostException) {
                        pukCached = null
                    }
                    handleException(exception, _performPACELoadState)
                }
            }
        }
    }

    /**
     * Both new BOK values must be present. A missing confirmation is not treated as an error; it
     * sends the UI back to the confirmation prompt. Only bokNew is passed to the use case.
     */
    private fun changeBOKWithPUK(bokNew: SecureString?, bokNewConfirm: SecureString?) {
        logCurrentDatetime()
        logMessage("New PIN: Change BOK with PUK")

        if (bokNew == null) {
            logMessage("New PIN: Change BOK with PUK - Invalid BOK value (null)")
            _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid BOK value (null)")))
            return
        }
        if (bokNewConfirm == null) {
            logMessage("New PIN: Change BOK with PUK - Invalid Confirm BOK value (null). Requesting confirm BOK enter.")
            _changeBOKWithPUKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW_CONFIRM))
            return
        }

        _changeBOKWithPUKLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = UnblockPinParams(cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                newPIN = bokNew)
            when (val result = changeBOKWithPUKUseCase.invoke(params)) {
                is Success -> {
                    logMessage("New PIN: Change BOK with PUK - success")
                    // PINType.NONE signals that no further PIN entry is needed.
                    _changeBOKWithPUKLoadState.postValue(DataLoadState.Success(PINType.NONE))
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("New PIN: Change BOK with PUK - error")
                    logMessage(exception, "New PIN: Change BOK with PUK - exception")

                    // An invalid PIN drops every cached value, so the whole flow starts again from
                    // the PUK. A mismatch keeps the PUK and drops only the new BOK entries. Any
                    // other failure leaves all of them cached for a retry.
                    when (exception) {
                        is PINInvalidException -> {
                            pukCached = null
                            pinNew = null
                            pinNewConfirm = null
                        }
                        is PINNotMatchingException -> {
                            pinNew = null
                            pinNewConfirm = null
                        }
                    }
                    handleException(exception, _changeBOKWithPUKLoadState)
                }
            }
        }
    }

    /**
     * Compares the text of the two values. A null on either side counts as equal only if the other
     * side is null too.
     */
    private fun pinEquals(pin1: SecureString?, pin2: SecureString?): Boolean {
        return pin1?.text == pin2?.text
    }

    /**
     * Checks the root cause before the exception itself. A SecurityException in either place
     * advances the counter. For example, with the counter at 2, the next one brings it to 3 and
     * posts TagLostException; the one after brings it to 4 and posts the SecurityException itself.
     * Every other exception is posted unchanged.
     */
    private fun <T> handleException(exception: Exception, dataLoadState: MutableLiveData<DataLoadState<T>>) {
        val rootCause = AppUtils.getRootCause(exception)

        when {
            rootCause is SecurityException -> {
                securityExceptionCounter++
                if (securityExceptionCounter < 4) {
                    dataLoadState.postValue(DataLoadState.Error(TagLostException()))
                } else {
                    dataLoadState.postValue(DataLoadState.Error(rootCause))
                }
            }
            exception is SecurityException -> {
                securityExceptionCounter++
                if (securityExceptionCounter < 4) {
                    dataLoadState.postValue(DataLoadState.Error(TagLostException()))
                } else {
                    dataLoadState.postValue(DataLoadState.Error(exception))
                }
            }
            else -> {
                dataLoadState.postValue(DataLoadState.Error(exception))
            }
        }
    }

    /**
     * These helpers pass the injected logger to LogUtils, so every log line in this class goes
     * through timberLogger.
     */
    private fun logCurrentDatetime() {
        LogUtils.logCurrentDatetime(timberLogger)
    }

    private fun logMessage(message: String) {
        LogUtils.logMessage(timberLogger, message)
    }

    private fun logMessage(exception: Throwable, message: String) {
        LogUtils.logMessage(timberLogger, message, exception)
    }

}

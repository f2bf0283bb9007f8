/*
 * Drives PIN management on an NFC identity card by opening an IsoDep channel and passport service,
 * reading the card profile, running PACE with the CAN, reading PIN states, and then walking the
 * user through multi-step flows that change, unblock or un-suspend the BOK, KEP and PUK. The UI
 * first calls one of the on*Action methods, which choose from the current PIN state which
 * PINAction to prompt for. Each value the user enters then goes through onPINEntered, which routes
 * by action to a per-flow handler. Each handler stores the value in shared fields and either posts
 * the next PINType to ask for or starts the card operation. Every result reaches the UI as a
 * DataLoadState (Loading, Success or Error) on a MutableLiveData exposed as read-only LiveData.
 * The NFC handles are lateinit, so initNfcCommunication must succeed before any card command, and
 * cardProfile and pinStateResult must be assigned before the methods that read them.
 */
package sk.telvotec.pinmanagement.ui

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
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.LogUtils
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.eidexceptions.UnexpectedException
import sk.telvotec.pinmanagement.data.result.PINState
import sk.telvotec.pinmanagement.data.result.PinStateResult
import sk.telvotec.pinmanagement.interactors.usecase.bok.change.ChangeBOKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.bok.unblock.UnblockBOKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.getPINState.GetPinStateUseCase
import sk.telvotec.pinmanagement.interactors.usecase.kep.change.ChangeKEPUseCase
import sk.telvotec.pinmanagement.interactors.usecase.kep.unblock.UnblockKEPUseCase
import sk.telvotec.pinmanagement.interactors.usecase.puk.change.ChangePUKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.puk.verify.VerifyPUKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.unsuspend.UnSuspendPINUseCase

/**
 * Each use case backs one card operation. They are internal so code in the same module can call
 * them, while timberLogger is private and reached only through the logging helpers below.
 */
class EIDPinManagementViewModel(internal val getCardProfileUseCase: GetCardProfileUseCase,
                                internal val performPACEUseCase: PerformPACEUseCase, //authentication
                                internal val getPinStateUseCase: GetPinStateUseCase,
                                internal val changeBOKUseCase: ChangeBOKUseCase,
                                internal val unblockBOKUseCase: UnblockBOKUseCase,
                                internal val changeKEPUseCase: ChangeKEPUseCase,
                                internal val unblockKEPUseCase: UnblockKEPUseCase,
                                internal val changePUKUseCase: ChangePUKUseCase,
                                internal val verifyPUKUseCase: VerifyPUKUseCase,
                                internal val unSuspendPINUseCase: UnSuspendPINUseCase,
                                private val timberLogger: TimberCrashLogger): ViewModel() {


    /**
     * Posts Loading, then Success(true) once both the card service and the passport service have
     * opened, or Error carrying the exception raised by initNfcCommunication.
     */
    private val _nfcInitState = MutableLiveData<DataLoadState<Boolean>>()
    val nfcInitState: LiveData<DataLoadState<Boolean>> get() = _nfcInitState

    /**
     * Internal so same-module code can post the loaded profile. startOrResumeProcess also reposts
     * the known profile type here.
     */
    internal val _cardProfileLoadState = MutableLiveData<DataLoadState<CardProfileType>>()
    val cardProfileLoadState: LiveData<DataLoadState<CardProfileType>> get() = _cardProfileLoadState

    /**
     * Success(true) only when the tag is still connected at the moment the CAN is entered;
     * otherwise Error(TagLostException).
     */
    private val _canEnteredLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val canEnteredLoadState: LiveData<DataLoadState<Boolean>> get() = _canEnteredLoadState

    /**
     * Receives Loading before PACE is launched, or an immediate Error when the CAN is null.
     */
    internal val _performPACELoadState = MutableLiveData<DataLoadState<Boolean>>()
    val performPACELoadState: LiveData<DataLoadState<Boolean>> get() = _performPACELoadState

    /**
     * Receives the PIN state read from the card; getPINState posts Loading here first.
     */
    internal val _dataLoadState = MutableLiveData<DataLoadState<PinStateResult>>()
    val dataLoadState: LiveData<DataLoadState<PinStateResult>> get() = _dataLoadState

    /**
     * Carries the PINAction the UI should prompt a PIN for. onBOKAction, onKEPAction and
     * onPUKAction post here only when the current state allows an action.
     */
    private val _requestPINLoadState = MutableLiveData<DataLoadState<PINAction>>()
    val requestPINLoadState: LiveData<DataLoadState<PINAction>> get() = _requestPINLoadState

    /**
     * Posted instead of a PIN request when the BOK state allows no action. It carries the whole
     * PinStateResult so the UI can show every state. The KEP and PUK info streams below work the
     * same way.
     */
    private val _showBOKInfoLoadState = MutableLiveData<DataLoadState<PinStateResult>>()
    val showBOKInfoLoadState: LiveData<DataLoadState<PinStateResult>> get() = _showBOKInfoLoadState

    private val _showKEPInfoLoadState = MutableLiveData<DataLoadState<PinStateResult>>()
    val showKEPInfoLoadState: LiveData<DataLoadState<PinStateResult>> get() = _showKEPInfoLoadState

    private val _showPUKInfoLoadState = MutableLiveData<DataLoadState<PinStateResult>>()
    val showPUKInfoLoadState: LiveData<DataLoadState<PinStateResult>> get() = _showPUKInfoLoadState

    /**
     * onPINEntered posts Success(true) here on every call before routing. An Error follows on the
     * same stream when the action is not one of the routed eight.
     */
    private val _pinEnteredLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val pinEnteredLoadState: LiveData<DataLoadState<Boolean>> get() = _pinEnteredLoadState

    /**
     * Doubles as the step prompt for the BOK change flow: Success carries the PINType to ask for
     * next, and Error reports a mismatch, a lost tag, a null current value or an unsupported type.
     * The KEP and PUK change streams follow the same scheme.
     */
    internal val _changeBOKLoadState = MutableLiveData<DataLoadState<PINType>>()
    val changeBOKLoadState: LiveData<DataLoadState<PINType>> get() = _changeBOKLoadState

    internal val _changeBOKWithPUKLoadState = MutableLiveData<DataLoadState<PINType>>()
    val changeBOKWithPUKLoadState: LiveData<DataLoadState<PINType>> get() = _changeBOKWithPUKLoadState

    internal val _unblockBOKLoadState = MutableLiveData<DataLoadState<PINType>>()
    val unblockBOKLoadState: LiveData<DataLoadState<PINType>> get() = _unblockBOKLoadState

    /**
     * Boolean result stream for BOK un-suspension through unSuspendBOK and onBOKUnSuspend.
     */
    internal val _unSuspendBOKLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val unSuspendBOKLoadState: LiveData<DataLoadState<Boolean>> get() = _unSuspendBOKLoadState

    internal val _changeKEPLoadState = MutableLiveData<DataLoadState<PINType>>()
    val changeKEPLoadState: LiveData<DataLoadState<PINType>> get() = _changeKEPLoadState

    /**
     * Also receives Loading or Error from verifyPUK when it runs for KEP_UNBLOCK.
     */
    internal val _unblockKEPLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val unblockKEPLoadState: LiveData<DataLoadState<Boolean>> get() = _unblockKEPLoadState

    internal val _changePUKLoadState = MutableLiveData<DataLoadState<PINType>>()
    val changePUKLoadState: LiveData<DataLoadState<PINType>> get() = _changePUKLoadState

    internal val _unSuspendPUKLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val unSuspendPUKLoadState: LiveData<DataLoadState<Boolean>> get() = _unSuspendPUKLoadState

    /**
     * Re-entry guard for performPACE: while true, further calls return without posting anything.
     * performPACE clears it only on a null CAN, so the code that finishes PACE must reset it, or
     * every later PACE request is ignored.
     */
    internal var isLoadingData: Boolean = false
    var pinStateResultLoaded: Boolean = false
    /**
     * Survives clearData, so startOrResumeProcess and reloadData can rerun PACE without asking for
     * the CAN again. A null value means the process has to start over.
     */
    internal var canCached: SecureString? = null
    /**
     * Set by onPINEntered and replayed by continueWithAction. clearData resets it, after which
     * continueWithAction does nothing.
     */
    private var pinAction: PINAction? = null
    /**
     * Values are gathered across separate onPINEntered calls. pinOld holds the current BOK, KEP or
     * PUK, depending on which flow is active.
     */
    internal var pinOld: SecureString? = null
    internal var pinNew: SecureString? = null
    internal var pinNewConfirm: SecureString? = null
    /**
     * Kept for the PUK-gated flows so that continueWithAction can run verifyPUK again with the
     * same value.
     */
    internal var puk: SecureString? = null
    /**
     * Counts SecurityExceptions seen by handleException and isTagConnected. Nothing in this class
     * resets it, so the threshold in handleException is reached across flows, not per flow.
     */
    private var securityExceptionCounter = 0

    /**
     * Assigned in initNfcCommunication. Reading these before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cardService: CardService
    lateinit var passportService: PassportService
    lateinit var isoDepTag: IsoDep
    /**
     * This class never assigns these two fields. They must be set before the on*Action methods,
     * reloadData or startOrResumeProcess read them, and isInitialized reports whether
     * pinStateResult has been set.
     */
    lateinit var cardProfile: CardProfile
    lateinit var pinStateResult: PinStateResult

    /**
     * A null current value is an Error, but a null new or confirm value posts Success with the
     * PINType still missing, which sends the UI back to that entry step instead of failing. The
     * match between new and confirm is checked in onBOKChange. continueWithAction calls here
     * directly with the stored values.
     */
    fun changeBOK(oldBok: SecureString?, newBok: SecureString?, newBokConfirm: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: Change BOK")

        if (oldBok == null) {
            logMessage("PIN management: Change BOK - Invalid BOK value (null)")
            _changeBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid BOK value (null)")))
            return
        }

        if (newBok == null) {
            logMessage("PIN management: Change BOK - Invalid BOK value (null)")
            _changeBOKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW))
            return
        }

        if (newBokConfirm == null) {
            logMessage("PIN management: Change BOK - Invalid BOK value (null)")
            _changeBOKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW_CONFIRM))
            return
        }

        // Loading is posted only after all three values are present, so the UI never shows
        // progress for a call that returned early.
        _changeBOKLoadState.postValue(DataLoadState.Loading())
        // viewModelScope cancels the use case when the ViewModel is cleared.
        viewModelScope.launch(AppDispatchers().MAIN) {
            // Only the current and the new BOK go to the card; the confirmation has already served
            // its purpose.
            runChangeBOK(oldBok, newBok)
        }
    }

    /**
     * Final step of the PUK-gated BOK change. In the flow driven by onBOKChangeWithPUK, the PUK
     * step calls verifyPUK first, and this call sends only the new BOK.
     */
    fun changeBOKWithPUK(bok: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: Change BOK with PUK")

        if (bok == null) {
            logMessage("PIN management: Change BOK with PUK - Invalid BOK value (null)")
            _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid BOK value (null)")))
            return
        }

        _changeBOKWithPUKLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            runChangeBOKWithPUK(bok)
        }
    }

    /**
     * Same three-step validation as changeBOK: Error for a missing current KEP, and a re-prompt
     * via Success(KEP_NEW) or Success(KEP_NEW_CONFIRM) for missing new values.
     */
    fun changeKEP(oldKep: SecureString?, newKep: SecureString?, newKepConfirm: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: Change KEP")

        if (oldKep == null) {
            logMessage("PIN management: Change KEP - Invalid KEP value (null)")
            _changeKEPLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid KEP value (null)")))
            return
        }

        if (newKep == null) {
            logMessage("PIN management: Change KEP - Invalid KEP value (null)")
            _changeKEPLoadState.postValue(DataLoadState.Success(PINType.KEP_NEW))
            return
        }

        if (newKepConfirm == null) {
            logMessage("PIN management: Change KEP - Invalid KEP value (null)")
            _changeKEPLoadState.postValue(DataLoadState.Success(PINType.KEP_NEW_CONFIRM))
            return
        }

        _changeKEPLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            runChangeKEP(oldKep, newKep)
        }
    }

    /**
     * Same validation scheme as changeBOK, applied to the PUK and the PUK_NEW and PUK_NEW_CONFIRM
     * prompts.
     */
    fun changePUK(oldPuk: SecureString?, newPuk: SecureString?, newPukConfirm: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: Change PUK")

        if (oldPuk == null) {
            logMessage("PIN management: Change PUK - Invalid PUK value (null)")
            _changePUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid KEP value (null)")))
            return
        }

        if (newPuk == null) {
            logMessage("PIN management: Change PUK - Invalid PUK value (null)")
            _changePUKLoadState.postValue(DataLoadState.Success(PINType.PUK_NEW))
            return
        }

        if (newPukConfirm == null) {
            logMessage("PIN management: Change PUK - Invalid PUK value (null)")
            _changePUKLoadState.postValue(DataLoadState.Success(PINType.PUK_NEW_CONFIRM))
            return
        }

        _changePUKLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            runChangePUK(oldPuk, newPuk)
        }
    }

    /**
     * Drops the entered secrets and the pending action, but keeps canCached and the card handles,
     * so PACE can run again without new input.
     */
    fun clearData() {
        pinAction = null
        puk = null
        pinOld = null
        pinNew = null
        pinNewConfirm = null
    }

    fun clearLogs() {
        LogUtils.clearLogs(timberLogger)
    }

    /**
     * Replays the last action with the stored values, for example after the tag has been
     * reconnected. The PUK-gated actions restart at verifyPUK rather than at their last step, so
     * the PUK is checked on the card again.
     */
    fun continueWithAction() {
        // A local copy lets the when branches smart-cast to non-null. A null action, for example
        // after clearData, returns silently.
        val pinAction = pinAction ?: return

        when (pinAction) {
            PINAction.BOK_CHANGE -> {
                changeBOK(pinOld, pinNew, pinNewConfirm)
            }
            PINAction.BOK_CHANGE_WITH_PUK -> {
                verifyPUK(PINAction.BOK_CHANGE_WITH_PUK, puk)
            }
            PINAction.BOK_VERIFY -> {
                unSuspendBOK(pinOld)
            }
            PINAction.BOK_UNBLOCK -> {
                verifyPUK(PINAction.BOK_UNBLOCK, puk)
            }
            PINAction.KEP_CHANGE -> {
                changeKEP(pinOld, pinNew, pinNewConfirm)
            }
            PINAction.KEP_UNBLOCK -> {
                verifyPUK(PINAction.KEP_UNBLOCK, puk)
            }
            PINAction.PUK_CHANGE -> {
                changePUK(pinOld, pinNew, pinNewConfirm)
            }
            PINAction.PUK_UNSUSPEND -> {
                unSuspendPUK(puk)
            }
            else -> {
                val e = UnexpectedException("Action ${pinAction.name} not supported")
                _pinEnteredLoadState.postValue(DataLoadState.Error(e))
            }
        }
    }

    /**
     * initNfcCommunication calls this as soon as both services have opened.
     */
    fun getCardProfile() {
        logCurrentDatetime()
        logMessage("PIN management: Get card profile")
        _cardProfileLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            launchGetCardProfile()
        }
    }

    fun getPINState() {
        logCurrentDatetime()
        logMessage("PIN management: Get PIN state")

        _dataLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            launchGetPINState()
        }
    }

    /**
     * Generic over the payload, so every flow can report failures on its own LiveData. A
     * SecurityException, whether thrown directly or found as the root cause, is reported as a
     * TagLostException until the shared counter reaches 4. Every other exception is posted
     * unchanged.
     */
    fun<T> handleException(e: Exception, data: MutableLiveData<DataLoadState<T>>) {
        val rootCause = AppUtils.getRootCause(e)
        when {
            (rootCause is SecurityException || e is SecurityException) -> {
                // Example: with the counter at 0, the first three SecurityExceptions raise it to
                // 1, 2 and 3 and post TagLostException. The fourth raises it to 4 and posts the
                // SecurityException itself (rootCause if that is one, else e), and every later one
                // does the same.
                data.postValue(DataLoadState.Error(
                    if (++securityExceptionCounter >= 4) (if (rootCause is SecurityException) rootCause else e) else TagLostException())) // 4th security error will be shown
            }
            else -> {
                // Non-security errors are posted as received, not unwrapped to their root cause.
                data.postValue(DataLoadState.Error(e))
            }
        }
    }

    /**
     * Order matters: the card service wraps the IsoDep handle and must be opened before the
     * passport service is built on it and opened. Any failure jumps to the catch and posts Error.
     * Fields assigned before the failing step keep their new values.
     */
    fun initNfcCommunication(tag: Tag) {
        logCurrentDatetime()
        logMessage("PIN management: Init NFC")
        _nfcInitState.postValue(DataLoadState.Loading())
        try {
            // IsoDep.get returns null for tags without IsoDep support. Assigning that null to the
            // non-null property throws, and the catch below reports it.
            isoDepTag = IsoDep.get(tag)
            // IsoDep timeout in milliseconds, applied to each transceive on this tag.
            isoDepTag.timeout = 8000
            cardService = CardService.getInstance(isoDepTag)
            cardService.open()

            passportService = PassportService(cardService,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE,
                true,
                true)
            passportService.open()
            // Success is posted before the profile read starts, so observers see NFC ready and the
            // profile load as two separate events.
            _nfcInitState.postValue(DataLoadState.Success(true))

            getCardProfile()
        } catch (e: Exception) {
            logMessage("PIN management: Init NFC - error")
            logMessage(e,"PIN management: Init NFC - exception")
            _nfcInitState.postValue(DataLoadState.Error(e))
        }
    }

    /**
     * Lets callers check before onBOKAction, onKEPAction or onPUKAction, which would throw on an
     * unset pinStateResult.
     */
    fun isInitialized(): Boolean {
        return this::pinStateResult.isInitialized
    }

    /**
     * Every flow checks this before sending a command to the card. Any exception yields false,
     * including the one thrown when isoDepTag has not been assigned yet.
     */
    fun isTagConnected(): Boolean {
        return try {
            isoDepTag.isConnected
        } catch (e: Exception) {
            val rootCause = AppUtils.getRootCause(e)
            // Feeds the same counter as handleException. Example: two failed checks bring it to 2,
            // so the next handled SecurityException makes 3 and still shows TagLostException.
            if (rootCause is SecurityException || e is SecurityException) {
                securityExceptionCounter++
            }
            false
        }
    }

    fun logCurrentDatetime() {
        LogUtils.logCurrentDatetime(timberLogger)
    }

    fun logMessage(message: String) {
        LogUtils.logMessage(timberLogger, message)
    }

    fun logMessage(error: Throwable, message: String) {
        LogUtils.logMessage(timberLogger, message, error)
    }

    /**
     * Maps the BOK state to the next step: OK asks for a change, SUSPENDED asks for BOK_VERIFY
     * (handled by onBOKUnSuspend), NOT_ACTIVATED shows info. Any other state posts nothing.
     */
    fun onBOKAction() {
        logCurrentDatetime()
        logMessage("PIN management: BOK Action - ${pinStateResult.bokState.name}")
        when (pinStateResult.bokState) {
            PINState.OK -> _requestPINLoadState.postValue(DataLoadState.Success(PINAction.BOK_CHANGE))
            PINState.SUSPENDED -> _requestPINLoadState.postValue(DataLoadState.Success(PINAction.BOK_VERIFY))
            PINState.NOT_ACTIVATED -> _showBOKInfoLoadState.postValue(DataLoadState.Success(pinStateResult))
            PINState.BLOCKED -> {
                // Unblocking starts with verifyPUK, so it is offered only while the PUK is usable;
                // otherwise only info is shown.
                if (pinStateResult.pukState == PINState.OK) {
                    _requestPINLoadState.postValue(DataLoadState.Success(PINAction.BOK_UNBLOCK))
                } else {
                    _showBOKInfoLoadState.postValue(DataLoadState.Success(pinStateResult))
                }
            }
            else -> { }
        }
    }

    /**
     * pin carries whatever the current step entered: the current, new or confirm value.
     */
    fun onBOKChange(type: PINType, pin: SecureString?)  {
        logCurrentDatetime()
        logMessage("PIN management: BOK change")
        // The steps share state through fields, so they must arrive in the order BOK, BOK_NEW,
        // BOK_NEW_CONFIRM. If the confirm step arrives without the first step, pinOld is null and
        // changeBOK posts an Error.
        when (type) {
            PINType.BOK -> {
                logMessage("PIN management: BOK change - Current BOK entered")
                this.pinOld = pin
                _changeBOKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW))
            }
            PINType.BOK_NEW -> {
                logMessage("PIN management: BOK change - New BOK entered")
                this.pinNew = pin
                _changeBOKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW_CONFIRM))
            }
            PINType.BOK_NEW_CONFIRM -> {
                logMessage("PIN management: BOK change - New BOK confirmed")
                pinNewConfirm = pin
                // If both values are null they count as equal here; changeBOK then finds newBok
                // null and re-prompts for BOK_NEW.
                if (pinEquals(pin, pinNew)) {
                    // The tag is checked only after the values match, so a mismatch is reported
                    // even when the card is gone.
                    if (isTagConnected()) {
                        changeBOK(this.pinOld, pinNew, pinNewConfirm)
                    } else {
                        _changeBOKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                    }
                } else {
                    logMessage("PIN management: BOK change - BOK not matching")
                    _changeBOKLoadState.postValue(DataLoadState.Error(PINNotMatchingException()))
                }
            }
            else -> {
                logMessage("PIN management: BOK change - Unsupported PIN type: ${type.name}")
                _changeBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * Flow order is PUK first (verified on the card), then BOK_NEW and BOK_NEW_CONFIRM. Unlike
     * onBOKChange, the confirm value is only compared and is not stored in pinNewConfirm.
     */
    fun onBOKChangeWithPUK(type: PINType, pin: SecureString?)  {
        logCurrentDatetime()
        logMessage("PIN management: BOK change with PUK")
        when (type) {
            PINType.BOK_NEW -> {
                logMessage("PIN management: BOK change with PUK - New BOK entered")
                this.pinNew = pin
                _changeBOKWithPUKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW_CONFIRM))
            }
            PINType.BOK_NEW_CONFIRM -> {
                logMessage("PIN management: BOK change with PUK - New BOK confirmed")
                if (pinEquals(pin, this.pinNew)) {
                    if (isTagConnected()) {
                        changeBOKWithPUK(this.pinNew)
                    } else {
                        _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                    }
                } else {
                    logMessage("PIN management: BOK change with PUK - BOK not matching")
                    _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(PINNotMatchingException()))
                }
            }
            PINType.PUK -> {
                logMessage("PIN management: BOK change with PUK - PUK entered")
                // Stored before the tag check so continueWithAction can retry verification after a
                // reconnect.
                this.puk = pin
                if (isTagConnected()) {
                    verifyPUK(PINAction.BOK_CHANGE_WITH_PUK, pin)
                } else {
                    _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                }
            }
            else -> {
                logMessage("PIN management: BOK change with PUK - Unsupported PIN type: ${type.name}")
                _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * The parameter shadows the field, so the assignment needs this. It is a single-step flow: the
     * current BOK goes straight to unSuspendBOK.
     */
    fun onBOKUnSuspend(type: PINType, pinOld: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: BOK un-suspend")
        when (type) {
            PINType.BOK -> {
                logMessage("PIN management: BOK un-suspend - Current BOK entered")
                this.pinOld = pinOld
                if (isTagConnected()) {
                    unSuspendBOK(pinOld)
                } else {
                    _unSuspendBOKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                }
            }
            else -> {
                logMessage("PIN management: BOK un-suspend - Unsupported PIN type: ${type.name}")
                _unSuspendBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * Same structure as onBOKChangeWithPUK, but the confirmed new BOK ends in unblockBOK.
     */
    fun onBOKUnblock(type: PINType, pin: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: BOK unblock")
        when (type) {
            PINType.BOK_NEW -> {
                logMessage("PIN management: BOK unblock - New BOK entered")
                this.pinNew = pin
                _unblockBOKLoadState.postValue(DataLoadState.Success(PINType.BOK_NEW_CONFIRM))
            }
            PINType.BOK_NEW_CONFIRM -> {
                logMessage("PIN management: BOK unblock - New BOK confirmed")
                if (pinEquals(pin, this.pinNew)) {
                    if (isTagConnected()) {
                        unblockBOK(this.pinNew)
                    } else {
                        _unblockBOKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                    }
                } else {
                    logMessage("PIN management: BOK unblock - BOK not matching")
                    _unblockBOKLoadState.postValue(DataLoadState.Error(PINNotMatchingException()))
                }
            }
            PINType.PUK -> {
                logMessage("PIN management: BOK unblock - PUK entered")
                this.puk = pin
                if (isTagConnected()) {
                    verifyPUK(PINAction.BOK_UNBLOCK, pin)
                } else {
                    _unblockBOKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                }
            }
            else -> {
                logMessage("PIN management: BOK unblock - Unsupported PIN type: ${type.name}")
                _unblockBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * The CAN is cached before the tag check, so it is kept even when the tag has been lost, and
     * startOrResumeProcess can rerun PACE with it later.
     */
    fun onCanEntered(canCached: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: CAN entered")
        this.canCached = canCached
        if (isTagConnected()) {
            _canEnteredLoadState.postValue(DataLoadState.Success(true))
            // The first PACE after entering the CAN runs with resetSecureMessaging false.
            performPACE(canCached, false)
        } else {
            _canEnteredLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
        }
    }

    /**
     * Unlike the BOK, a suspended KEP is not un-suspended with itself; both SUSPENDED and BLOCKED
     * go through the PUK-based unblock, and only while the PUK is OK.
     */
    fun onKEPAction() {
        logCurrentDatetime()
        logMessage("PIN management: KEP Action - ${pinStateResult.kepState.name}")
        when (pinStateResult.kepState) {
            PINState.OK -> _requestPINLoadState.postValue(DataLoadState.Success(PINAction.KEP_CHANGE))
            PINState.SUSPENDED, PINState.BLOCKED -> {
                if (pinStateResult.pukState == PINState.OK) {
                    _requestPINLoadState.postValue(DataLoadState.Success(PINAction.KEP_UNBLOCK))
                } else {
                    _showKEPInfoLoadState.postValue(DataLoadState.Success(pinStateResult))
                }
            }
            // A KEP that is not activated offers no action; the UI only receives the state.
            PINState.NOT_ACTIVATED -> _showKEPInfoLoadState.postValue(DataLoadState.Success(pinStateResult))
            else -> { }
        }
    }

    /**
     * Mirrors onBOKChange with the KEP types, and stores the values in the same shared pinOld,
     * pinNew and pinNewConfirm fields.
     */
    fun onKEPChange(type: PINType, pin: SecureString?)  {
        logCurrentDatetime()
        logMessage("PIN management: KEP change")
        when (type) {
            PINType.KEP -> {
                logMessage("PIN management: KEP change - Current KEP entered")
                this.pinOld = pin
                _changeKEPLoadState.postValue(DataLoadState.Success(PINType.KEP_NEW))
            }
            PINType.KEP_NEW -> {
                logMessage("PIN management: KEP change - New KEP entered")
                this.pinNew = pin
                _changeKEPLoadState.postValue(DataLoadState.Success(PINType.KEP_NEW_CONFIRM))
            }
            PINType.KEP_NEW_CONFIRM -> {
                logMessage("PIN management: KEP change - New KEP confirmed")
                pinNewConfirm = pin
                if (pinEquals(pin, pinNew)) {
                    if (isTagConnected()) {
                        changeKEP(this.pinOld, pinNew, pinNewConfirm)
                    } else {
                        _changeKEPLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                    }
                } else {
                    logMessage("PIN management: KEP change - KEP not matching")
                    _changeKEPLoadState.postValue(DataLoadState.Error(PINNotMatchingException()))
                }
            }
            else -> {
                logMessage("PIN management: KEP change - Unsupported PIN type: ${type.name}")
                _changeKEPLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * A single-step flow: only the PUK is entered, and no new KEP value is collected here. This
     * handler writes no datetime entry to the log.
     */
    fun onKEPUnblock(type: PINType, puk: SecureString?) {
        logMessage("PIN management: KEP unblock")
        when (type) {
            PINType.PUK -> {
                logMessage("PIN management: KEP unblock - Current PUK entered")
                this.puk = puk
                if (isTagConnected()) {
                    verifyPUK(PINAction.KEP_UNBLOCK, puk)
                } else {
                    _unblockKEPLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                }
            }
            else -> {
                logMessage("PIN management: KEP unblock - Unsupported PIN type: ${type.name}")
                _unblockKEPLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * Closing the PIN dialog discards what was entered, so continueWithAction has nothing left to
     * replay.
     */
    fun onPINClosed() {
        clearData()
    }

    /**
     * The single entry point for every entered value. The action is recorded first so that
     * continueWithAction can replay it; the handler then picks the step from pinType.
     */
    fun onPINEntered(pinAction: PINAction, pinType: PINType, pin: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: PIN action - ${pinAction.name}")
        logMessage("PIN management: PIN entered - ${pinType.name}")

        this.pinAction = pinAction

        _pinEnteredLoadState.postValue(DataLoadState.Success(true))
        when (pinAction) {
            PINAction.BOK_CHANGE -> onBOKChange(pinType, pin)
            PINAction.BOK_CHANGE_WITH_PUK -> onBOKChangeWithPUK(pinType, pin)
            PINAction.BOK_VERIFY -> onBOKUnSuspend(pinType, pin)
            PINAction.BOK_UNBLOCK -> onBOKUnblock(pinType, pin)
            PINAction.KEP_CHANGE -> onKEPChange(pinType, pin)
            PINAction.KEP_UNBLOCK -> onKEPUnblock(pinType, pin)
            PINAction.PUK_CHANGE -> onPUKChange(pinType, pin)
            PINAction.PUK_UNSUSPEND -> onPUKUnSuspend(pinType, pin)
            else -> {
                val e = UnexpectedException("Action ${pinAction.name} not supported")
                _pinEnteredLoadState.postValue(DataLoadState.Error(e))
            }
        }
    }

    /**
     * Requires both cardProfile and pinStateResult to be assigned. A suspended PUK is offered
     * un-suspension; NOT_ACTIVATED and BLOCKED only show info. Any other state posts nothing.
     */
    fun onPUKAction() {
        logCurrentDatetime()
        logMessage("PIN management: PUK Action - ${pinStateResult.pukState.name}")
        when (pinStateResult.pukState) {
            PINState.OK -> { // only change for CARD_OS
                if (cardProfile.cardProfileType == CardProfileType.CARD_OS) {
                    _requestPINLoadState.postValue(DataLoadState.Success(PINAction.PUK_CHANGE))
                } else {
                    _showPUKInfoLoadState.postValue(DataLoadState.Success(pinStateResult))
                }
            }
            PINState.SUSPENDED -> _requestPINLoadState.postValue(DataLoadState.Success(PINAction.PUK_UNSUSPEND))
            PINState.NOT_ACTIVATED, PINState.BLOCKED -> _showPUKInfoLoadState.postValue(DataLoadState.Success(pinStateResult))
            else -> { }
        }
    }

    /**
     * Mirrors onBOKChange with the PUK types. Here pinOld holds the current PUK, not the puk
     * field.
     */
    fun onPUKChange(type: PINType, pin: SecureString?)  {
        logCurrentDatetime()
        logMessage("PIN management: PUK change")
        when (type) {
            PINType.PUK -> {
                logMessage("PIN management: PUK change - Current PUK entered")
                this.pinOld = pin
                _changePUKLoadState.postValue(DataLoadState.Success(PINType.PUK_NEW))
            }
            PINType.PUK_NEW -> {
                logMessage("PIN management: PUK change - New PUK entered")
                this.pinNew = pin
                _changePUKLoadState.postValue(DataLoadState.Success(PINType.PUK_NEW_CONFIRM))
            }
            PINType.PUK_NEW_CONFIRM -> {
                logMessage("PIN management: PUK change - New PUK confirmed")
                pinNewConfirm = pin
                if (pinEquals(pin, pinNew)) {
                    if (isTagConnected()) {
                        changePUK(this.pinOld, pinNew, pinNewConfirm)
                    } else {
                        _changePUKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                    }
                } else {
                    logMessage("PIN management: PUK change - PUK not matching")
                    _changePUKLoadState.postValue(DataLoadState.Error(PINNotMatchingException()))
                }
            }
            else -> {
                logMessage("PIN management: PUK change - Unsupported PIN type: ${type.name}")
                _changePUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * Stores the value in puk, not pinOld, so continueWithAction's PUK_UNSUSPEND branch finds it
     * there.
     */
    fun onPUKUnSuspend(type: PINType, puk: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: PUK un-suspend")
        when (type) {
            PINType.PUK -> {
                logMessage("PIN management: PUK un-suspend - Current PUK entered")
                this.puk = puk
                if (isTagConnected()) {
                    unSuspendPUK(puk)
                } else {
                    _unSuspendPUKLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
                }
            }
            else -> {
                logMessage("PIN management: PUK un-suspend - Unsupported PIN type: ${type.name}")
                _unSuspendPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Unsupported PIN type: ${type.name}")))
            }
        }
    }

    /**
     * Starts PACE with the CAN. resetSecureMessaging goes straight to the use case: onCanEntered passes false,
     * while the resume and reload paths use the default true.
     */
    fun performPACE(can: SecureString?, resetSecureMessaging: Boolean = true) {
        // A call made while another PACE is in progress returns without any state change or posted
        // value.
        if (isLoadingData) {
            return
        } else {
            isLoadingData = true
        }

        logCurrentDatetime()
        logMessage("PIN management: Perform PACE")
        logMessage("PIN management: PACE type - CAN")
        if (can == null) {
            logMessage("PIN management: Perform PACE - Invalid CAN value (null)")
            // No coroutine is launched on this path, so the guard has to be released here;
            // otherwise every later call would return early.
            isLoadingData = false
            _performPACELoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid CAN value (null)")))
            return
        }

        // Loading is posted only after the CAN check, so a null CAN produces a single Error and no
        // Loading.
        _performPACELoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            launchPerformPACE(can, resetSecureMessaging)
        }
    }

    /**
     * Uses Kotlin's nullable equals on the text values: two nulls give true, one null gives false,
     * and for example two values with the same digits give true.
     */
    fun pinEquals(first: SecureString?, second: SecureString?): Boolean {
        return first?.text.equals(second?.text)
    }

    /**
     * Drops entered PINs and the pending action but keeps canCached. CARD_OS re-runs PACE with the
     * cached CAN when forceReadFromTag is set, COSMO only re-reads the PIN state, and other profiles do
     * nothing. cardProfile must be assigned.
     */
    fun reloadData(forceReadFromTag: Boolean) {
        // Clearing first makes sure the reload does not reuse half-entered PINs or a stale pending
        // action.
        clearData()
        when(cardProfile.cardProfileType) {
            CardProfileType.CARD_OS -> {
                if (forceReadFromTag) {
                    // If canCached is null, performPACE posts an Error on performPACELoadState and
                    // releases its guard.
                    performPACE(canCached)
                } else {
                    getPINState()
                }
            }
            CardProfileType.COSMO -> {
                getPINState()
            }
            else -> { }
        }
    }

    /**
     * cardProfile must be assigned. With a cached CAN, PACE runs again with resetSecureMessaging true.
     */
    fun startOrResumeProcess() {
        // if canCached is null we must start from beginning
        if (canCached == null) {
            // Reposts the known profile type so that observers of cardProfileLoadState react as
            // they do after a fresh load, without talking to the card.
            _cardProfileLoadState.postValue(DataLoadState.Success(cardProfile.cardProfileType))
        } else {
            performPACE(canCached)
        }
    }

    /**
     * Shares one use case with unSuspendPUK; PACE runs with the BOK as the secret.
     */
    fun unSuspendBOK(bok: SecureString?) {
        // Reached from onBOKUnSuspend and from continueWithAction's BOK_VERIFY branch.
        logCurrentDatetime()
        logMessage("PIN management: Un-suspend BOK")

        if (bok == null) {
            logMessage("PIN management: Un-suspend BOK - Invalid BOK value (null)")
            _unSuspendBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid BOK value (null)")))
            return
        }

        // Loading follows the null check, so a null BOK yields only an Error.
        _unSuspendBOKLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            launchUnSuspendBOK(bok)
        }
    }

    /**
     * Shares one use case with unSuspendBOK; PACE runs with the PUK as the secret.
     */
    fun unSuspendPUK(puk: SecureString?) {
        // Reached from onPUKUnSuspend and from continueWithAction's PUK_UNSUSPEND branch; a null
        // PUK posts only an Error.
        logCurrentDatetime()
        logMessage("PIN management: Un-suspend PUK")

        if (puk == null) {
            logMessage("PIN management: Un-suspend PUK - Invalid PUK value (null)")
            _unSuspendPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid PUK value (null)")))
            return
        }

        _unSuspendPUKLoadState.postValue(DataLoadState.Loading())
        launchUnSuspendPUK(puk)
    }

    /**
     * Takes only the new BOK. In the flow driven by onBOKUnblock, the PUK has been verified in an
     * earlier step.
     */
    fun unblockBOK(bok: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: Unblock BOK")
        if (bok == null) {
            logMessage("PIN management: Unblock BOK - Invalid BOK value (null)")
            _unblockBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid BOK value (null)")))
            return
        }

        _unblockBOKLoadState.postValue(DataLoadState.Loading())
        launchUnblockBOK(bok)
    }

    /**
     * Requires the cached CAN rather than any entered PIN, because no new KEP is collected in this
     * flow. It posts no Loading state itself.
     */
    fun unblockKEP() {
        logCurrentDatetime()
        logMessage("PIN management: Unblock KEP")
        if (canCached == null) {
            logMessage("PIN management: Unblock KEP - Invalid CAN value (null)")
            _unblockKEPLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid CAN value (null)")))
            return
        }

        launchUnblockKEP()
    }

    /**
     * The action only selects which flow's LiveData receives Loading or Error. Only
     * BOK_CHANGE_WITH_PUK, BOK_UNBLOCK and KEP_UNBLOCK are accepted; any other action throws
     * UnexpectedException to the caller, whether or not the PUK is null.
     */
    fun verifyPUK(action: PINAction, puk: SecureString?) {
        logCurrentDatetime()
        logMessage("PIN management: Verify PUK")

        if (puk == null) {
            logMessage("PIN management: Verify PUK - Invalid PUK value (null)")
            when (action) {
                PINAction.BOK_CHANGE_WITH_PUK -> _changeBOKWithPUKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid PUK value (null)")))
                PINAction.BOK_UNBLOCK -> _unblockBOKLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid PUK value (null)")))
                PINAction.KEP_UNBLOCK -> _unblockKEPLoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid PUK value (null)")))
                else -> throw UnexpectedException("Invalid PIN action")
            }
            return
        }

        when (action) {
            PINAction.BOK_CHANGE_WITH_PUK -> _changeBOKWithPUKLoadState.postValue(DataLoadState.Loading())
            PINAction.BOK_UNBLOCK -> _unblockBOKLoadState.postValue(DataLoadState.Loading())
            PINAction.KEP_UNBLOCK -> _unblockKEPLoadState.postValue(DataLoadState.Loading())
            else -> throw UnexpectedException("Invalid PIN action")
        }

        // The action is passed along with the PUK, so the launched step knows which flow it is
        // verifying for.
        launchVerifyPUK(action, puk)
    }
}

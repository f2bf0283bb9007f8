/*
 * Runs an electronic signature over NFC with an eID card. The flow opens the card channel, reads
 * the card profile, and then either queries the BOK state or resumes PACE with secrets cached
 * before the tag was lost. PIN entries are cached and start CAN or BOK PACE, or go straight to app
 * selection. After BOK PACE the signing app for the chosen certificate is selected: QES first
 * verifies the KEP PIN and ES signs at once. Each step posts Loading, Success or Error to its own
 * LiveData, and the steps share the card objects, the cached secrets, a re-entry flag and a
 * SecurityException counter.
 */
package sk.telvotec.sign.ui.sign

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.PassportService
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.GetBOKStatusParams
import sk.telvotec.core.data.interactors.params.GetCardProfileParams
import sk.telvotec.core.data.interactors.params.OIDScheme
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINActionWithType
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.data.interactors.params.SelectSignAppParams
import sk.telvotec.core.data.interactors.params.SignDataParams
import sk.telvotec.core.data.interactors.params.VerifyKEPParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.GetBOKStateResult
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.interactors.usecase.selectApp.SelectAppUseCase
import sk.telvotec.core.interactors.usecase.signData.SignDataUseCase
import sk.telvotec.core.interactors.usecase.veirfyPIN.VerifyKEPUseCase
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.LogUtils
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.eidexceptions.UnexpectedException
import sk.telvotec.sign.data.SignParameters

/**
 * Each use case is invoked with the same open card and passport services, and its Success or
 * Failure result picks the next step or the error to post.
 */
class EIDSignViewModel(
    private val getCardProfileUseCase: GetCardProfileUseCase,
    private val getBOKStateUseCase: GetBOKStateUseCase,
    private val performPACEUseCase: PerformPACEUseCase,
    private val selectAppUseCase: SelectAppUseCase,
    private val verifyKEPUseCase: VerifyKEPUseCase,
    private val signDataUseCase: SignDataUseCase,
    private val timberLogger: TimberCrashLogger
) : ViewModel() {

    /**
     * In the shown code this only ever receives Error values from setParameters; a valid parameter
     * set posts nothing here.
     */
    private val _setupState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val setupState: LiveData<DataLoadState<Boolean>> = _setupState

    private val _nfcInitState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val nfcInitState: LiveData<DataLoadState<Boolean>> = _nfcInitState

    private val _cardProfileLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val cardProfileLoadState: LiveData<DataLoadState<Boolean>> = _cardProfileLoadState

    private val _getBokStateLoadState: MutableLiveData<DataLoadState<BOKState>> = MutableLiveData()
    val getBokStateLoadState: LiveData<DataLoadState<BOKState>> = _getBokStateLoadState

    private val _pinEnteredLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val pinEnteredLoadState: LiveData<DataLoadState<Boolean>> = _pinEnteredLoadState

    /**
     * The Success value names which secret the UI must ask for next; PINType.NONE means no more
     * input is needed and the flow has already moved on to app selection.
     */
    private val _performPACELoadState: MutableLiveData<DataLoadState<PINActionWithType>> = MutableLiveData()
    val performPACELoadState: LiveData<DataLoadState<PINActionWithType>> = _performPACELoadState

    private val _selectAppLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val selectAppLoadState: LiveData<DataLoadState<Boolean>> = _selectAppLoadState

    private val _verifyKEPLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val verifyKEPLoadState: LiveData<DataLoadState<Boolean>> = _verifyKEPLoadState

    /**
     * On success this carries the String returned by the sign use case for the data in
     * signParameters.
     */
    private val _signDataLoadState: MutableLiveData<DataLoadState<String>> = MutableLiveData()
    val signDataLoadState: LiveData<DataLoadState<String>> = _signDataLoadState

    /**
     * Re-entry guard checked only by performPACE and selectApp. After a successful QES or ES app
     * selection it stays true through verifyKEP and signData, and is cleared only when one of them
     * finishes or fails.
     */
    private var isLoadingData: Boolean = false
    /**
     * These secrets survive a tag loss, so startOrResumeProcess can replay PACE after
     * reconnection. Other failures and completed steps set them back to null.
     */
    private var kepCached: SecureString? = null
    private var bokCached: SecureString? = null
    private var canCached: SecureString? = null
    /**
     * Always set by onPINEntered before any secret is cached, which is what the non-null assertion
     * in startOrResumeProcess relies on.
     */
    private var pinActionCached: PINAction? = null
    /**
     * Shared by isTagConnected and handleException and never reset here, so it counts
     * SecurityExceptions for the whole life of the ViewModel.
     */
    private var securityExceptionCounter = 0

    /**
     * Assigned only by setParameters; reading any of these before a valid setParameters call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var signParameters: SignParameters
    private lateinit var certificateIndex: CertificateIndex
    private lateinit var oidScheme: OIDScheme
    /**
     * Public and mutable: onPinChangeError writes its pukState, so getBOKState must have succeeded
     * first.
     */
    lateinit var bokStateResult: GetBOKStateResult

    /**
     * Replaced on every initNfcCommunication call, so all later steps talk to the most recently
     * discovered tag.
     */
    private lateinit var isoDepTag: IsoDep
    lateinit var tag: Tag
    private lateinit var cardService: CardService
    private lateinit var passportService: PassportService
    private lateinit var cardProfile: CardProfile

    /**
     * Maps the raw certificate index and scheme to their enums by matching each constant's value.
     * An unknown index or scheme posts Error and stores nothing.
     */
    fun setParameters(parameters: SignParameters) {
        val certificateIndex = CertificateIndex.values().find { it.value == parameters.certificateIndex }
        if (certificateIndex == null) {
            _setupState.postValue(DataLoadState.Error(Exception("Invalid certificate index: ${parameters.certificateIndex}")))
            return
        }
        val oidScheme = OIDScheme.values().find { it.value == parameters.scheme }
        if (oidScheme == null) {
            _setupState.postValue(DataLoadState.Error(Exception("Invalid signature scheme: ${parameters.scheme}")))
            return
        }
        // Fields are written only after both lookups succeed, so a half-valid parameter set never
        // replaces a previous valid one.
        this.signParameters = parameters
        this.certificateIndex = certificateIndex
        this.oidScheme = oidScheme
    }

    /**
     * Opens IsoDep, CardService and PassportService in that order, then chains into
     * getCardProfile. Any exception while opening is posted as the NFC init error and stops the
     * chain.
     */
    fun initNfcCommunication(tag: Tag) {
        logCurrentDatetime()
        logMessage("Sign: Init NFC")
        _nfcInitState.postValue(DataLoadState.Loading())

        try {
            this.tag = tag

            isoDepTag = IsoDep.get(tag)
            // IsoDep timeouts are in milliseconds, so each card exchange may take up to 8 seconds
            // before failing.
            isoDepTag.timeout = 8000
            cardService = CardService.getInstance(isoDepTag)
            // The CardService must be open before PassportService wraps it, and both are opened
            // before any use case sends commands.
            cardService.open()
            passportService =
                    PassportService(
                        cardService,
                        PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                        PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                        PassportService.DEFAULT_MAX_BLOCKSIZE,
                        true,
                        true
                    )
            passportService.open()

            // Success is posted before the profile is read, so a later profile failure shows up
            // only on cardProfileLoadState.
            _nfcInitState.postValue(DataLoadState.Success(true))
            getCardProfile()
        } catch (e: Exception) {
            _nfcInitState.postValue(DataLoadState.Error(e))
        }
    }

    /**
     * In this method cardProfileLoadState receives only Loading or Error. A successful read stores
     * the profile and hands control to startOrResumeProcess, whose own states report progress.
     */
    fun getCardProfile() {
        logCurrentDatetime()
        logMessage("User data: Get card profile")
        _cardProfileLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = GetCardProfileParams(cardService, passportService)

            when (val result = getCardProfileUseCase.invoke(params)) {
                is Success -> {
                    val data = result.value
                    logMessage("Sign: Get card profile - success")
                    logMessage("Sign: Get card profile -  ${data.cardProfileType.name}")
                    logMessage("Sign: Card type -  ${data.cardType.infoUrl}")
                    // Every later parameter object includes cardProfile, so it has to be stored
                    // before startOrResumeProcess runs.
                    cardProfile = data
                    startOrResumeProcess()
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("User data: Get card profile - error")
                    logMessage(exception, "User data: Get card profile - exception")
                    handleException(exception, _cardProfileLoadState)
                }
            }
        }
    }

    /**
     * Reads BOK and PUK state with the current card objects. The full result is kept in
     * bokStateResult, while observers receive only the BOK state.
     */
    fun getBOKState() {
        logCurrentDatetime()
        logMessage("Sign: Get BOK state")
        _getBokStateLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params =
                    GetBOKStatusParams(cardService = cardService, passportService = passportService,
                            cardProfile = cardProfile)

            when (val result = getBOKStateUseCase.invoke(params)) {
                is Success -> {
                    val data = result.value
                    logMessage("Sign: BOK state - ${data.bokState.name}")
                    logMessage("Sign: PUK state - ${data.pukState.name}")
                    bokStateResult = data
                    _getBokStateLoadState.postValue(DataLoadState.Success(data.bokState))
                }

                is Failure -> {
                    val exception = result.exception
                    logMessage("Sign: Get BOK state - error")
                    logMessage(exception, "Sign: Get BOK state - exception")
                    handleException(exception, _getBokStateLoadState)
                }
            }
        }
    }

    /**
     * Works in two passes: the first caches the secret under the action and type, and the second,
     * after the tag check, dispatches the step. For example, SIGN_UNSUSPEND with CAN caches
     * canCached and runs CAN PACE. After that succeeds, the BOK PACE runs at once if bokCached is
     * set, otherwise the UI is asked for BOK.
     */
    fun onPINEntered(pinAction: PINAction, pinType: PINType, secureString: SecureString?) {
        logCurrentDatetime()
        logMessage("Sign: PIN action - ${pinAction.name}")
        logMessage("Sign: PIN entered - ${pinType.name}")


        _pinEnteredLoadState.postValue(DataLoadState.Loading())

        // Caching the action before the tag check lets a later reconnection resume the same action
        // through startOrResumeProcess.
        pinActionCached = pinAction
        when (pinAction) {
            PINAction.SIGN     ->
                when (pinType) {
                    PINType.BOK -> bokCached = secureString
                    PINType.KEP -> kepCached = secureString
                    else        -> {
                        _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN type for PACE: ${pinType.name}")))
                    }
                }
            PINAction.SIGN_UNSUSPEND     ->
                when (pinType) {
                    PINType.BOK -> bokCached = secureString
                    PINType.KEP -> kepCached = secureString
                    PINType.CAN -> canCached = secureString
                    else        -> {
                        _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN type for PACE: ${pinType.name}")))
                    }
                }
            PINAction.KEP_VERIFY -> when (pinType) {
                PINType.KEP -> kepCached = secureString
                else        -> {
                    _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN type for PACE: ${pinType.name}")))
                }
            }
            else                 -> {
                _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN action for PACE: ${pinAction.name}")))
            }
        }

        // On a lost tag the secret is already cached, so after the card is reattached,
        // getCardProfile leads back here through startOrResumeProcess without asking again.
        if (!isTagConnected()) {
            _pinEnteredLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
            return
        }

        _pinEnteredLoadState.postValue(DataLoadState.Success(true))

        // KEP goes straight to selectApp because, in this flow, KEP is requested only after BOK
        // PACE has succeeded (PINType.KEP in performPACE).
        when (pinAction) {
            PINAction.SIGN       ->
                when (pinType) {
                    PINType.BOK -> {
                        performPACE(secureString, PACEType.BOK, pinAction)
                    }
                    PINType.KEP -> {
                        selectApp(secureString)
                    }
                    else        -> {
                        _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN type for PACE: ${pinType.name}")))
                    }
                }
            PINAction.SIGN_UNSUSPEND       ->
                when (pinType) {
                    PINType.BOK -> {
                        performPACE(secureString, PACEType.BOK, pinAction)
                    }
                    PINType.KEP -> {
                        selectApp(secureString)
                    }
                    PINType.CAN -> {
                        performPACE(secureString, PACEType.CAN, pinAction)
                    }
                    else        -> {
                        _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN type for PACE: ${pinType.name}")))
                    }
                }
            PINAction.KEP_VERIFY -> when (pinType) {
                PINType.KEP -> {
                    selectApp(secureString)
                }
                else        -> {
                    _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN type for PACE: ${pinType.name}")))
                }
            }
            else                 -> {
                _pinEnteredLoadState.postValue(DataLoadState.Error(CardServiceException("Invalid PIN action for PACE: ${pinAction.name}")))
            }
        }
    }

    /**
     * Only a PINSuspendedException marks the PUK as suspended; any other error, or null, leaves
     * bokStateResult unchanged.
     */
    fun onPinChangeError(e: Throwable?) {
        if (e is PINSuspendedException) {
            bokStateResult.pukState = BOKState.SUSPENDED
        }
    }

    /**
     * Runs PACE with the given secret, then picks the next step from the PACE type and the
     * certificate index. A call made while isLoadingData is true is silently dropped.
     */
    fun performPACE(secureString: SecureString?, paceType: PACEType, pinAction: PINAction) {
        if (isLoadingData) return
        isLoadingData = true

        logCurrentDatetime()
        logMessage("Sign: Perform PACE")
        logMessage("Sign: PACE type - ${paceType.name}")

        // The guard is released before returning, otherwise every later performPACE or selectApp
        // call would be ignored.
        if (secureString == null) {
            val errorMsg = "Invalid ${paceType.name} value (null)"
            logMessage("Sign: Perform PACE - $errorMsg")
            isLoadingData = false
            _performPACELoadState.postValue(DataLoadState.Error(UnexpectedException(errorMsg)))
            return
        }

        _performPACELoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = PerformPACEParams(cardService = cardService,
                    passportService = passportService, cardProfile = cardProfile,
                    paceType = paceType, securePin = secureString, returnIdPICC = false)

            when (val result = performPACEUseCase.invoke(params)) {
                is Success -> {
                    logMessage("Sign: Perform PACE - success")
                    // Clearing the guard here is required: the BOK branch calls selectApp and the
                    // CAN branch calls performPACE, and both would return early while the flag is
                    // still true.
                    isLoadingData = false

                    when (paceType) {
                        // After a successful BOK PACE the CAN is no longer needed. QES continues
                        // with the KEP: it asks for one when none is cached, and uses the cached
                        // one directly, such as one kept after a tag loss. ES needs no KEP, and
                        // ENC cannot sign.
                        PACEType.BOK -> {
                            canCached = null

                            when (certificateIndex) {
                                CertificateIndex.QES -> {
                                    if (kepCached == null) {
                                        _performPACELoadState.postValue(DataLoadState.Success(PINActionWithType(pinAction, PINType.KEP)))
                                    } else {
                                        _performPACELoadState.postValue(DataLoadState.Success(PINActionWithType(pinAction, PINType.NONE)))
                                        selectApp(kepCached)
                                    }
                                }
                                CertificateIndex.ES -> {
                                    _performPACELoadState.postValue(DataLoadState.Success(PINActionWithType(pinAction, PINType.NONE)))
                                    selectApp()
                                }
                                CertificateIndex.ENC -> {
                                    _performPACELoadState.postValue(DataLoadState.Error(CardServiceException("Unsupported certificate for signing")))
                                }
                            }
                        }
                        // performPACE calls itself here, which works only because the guard was
                        // cleared above.
                        PACEType.CAN -> {
                            // After CAN, continue with BOK PACE if the BOK is already cached
                            if (bokCached != null) {
                                performPACE(bokCached, PACEType.BOK, pinAction)
                            } else {
                                _performPACELoadState.postValue(DataLoadState.Success(PINActionWithType(pinAction, PINType.BOK)))
                            }
                        }
                        // PUK and MRZ are accepted by the use case but are not part of the signing
                        // flow, so a successful run still ends in an error.
                        PACEType.PUK   -> {
                            val errorMsg = "Unsupported PACE type: ${paceType.name}"
                            _performPACELoadState.postValue(DataLoadState.Error(CardServiceException(errorMsg)))
                        }
                        PACEType.MRZ   -> {
                            val errorMsg = "Unsupported PACE type: ${paceType.name}"
                            _performPACELoadState.postValue(DataLoadState.Error(CardServiceException(errorMsg)))
                        }
                    }
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("Sign: Perform PACE - error")
                    logMessage(exception, "Sign: Perform PACE - exception")
                    isLoadingData = false
                    // A tag loss keeps CAN and BOK for resuming; any other failure drops them so a
                    // rejected value is not replayed on the next resume.
                    if (exception !is TagLostException) {
                        canCached = null
                        bokCached = null
                    }

                    // A suspended PIN is not reported as an error: observers get Success asking
                    // for the CAN, which starts the SIGN_UNSUSPEND path.
                    if (exception is PINSuspendedException) {
                        _performPACELoadState.postValue(DataLoadState.Success(PINActionWithType(pinAction, PINType.CAN)))
                    } else {
                        handleException(exception, _performPACELoadState)
                    }
                }
            }
        }
    }

    /**
     * Selects the signing application for certificateIndex. The KEP PIN is needed only for QES, so
     * ES calls it with the default null.
     */
    fun selectApp(secureString: SecureString? = null) {
        if (isLoadingData) return
        isLoadingData = true

        logCurrentDatetime()
        logMessage("Sign: Select APP")
        _selectAppLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = SelectSignAppParams(
                    cardService = cardService,
                    passportService = passportService,
                    cardProfile = cardProfile,
                    certificateIndex = certificateIndex)

            when (val result = selectAppUseCase.invoke(params)) {
                is Success -> {
                    logMessage("Sign: Select APP - success")
                    _selectAppLoadState.postValue(DataLoadState.Success(true))

                    // The guard stays set on the QES and ES branches, because verifyKEP and
                    // signData continue the same locked sequence and clear it themselves.
                    when (certificateIndex) {
                        CertificateIndex.QES -> {
                            verifyKEP(secureString)
                        }
                        CertificateIndex.ES -> signData()
                        CertificateIndex.ENC -> {
                            isLoadingData = false
                            _selectAppLoadState.postValue(DataLoadState.Error(CardServiceException("Unsupported certificate for signing")))
                        }
                    }
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("Sign: Select APP - error")
                    logMessage(exception, "Sign: Select APP - exception")
                    isLoadingData = false
                    handleException(exception, _selectAppLoadState)
                }
            }
        }
    }

    /**
     * Has no guard check of its own, since it is reached from selectApp while isLoadingData is
     * still held. Both the null and failure paths release the guard.
     */
    fun verifyKEP(kepPin: SecureString?) {
        logCurrentDatetime()
        logMessage("Sign: Verify KEP")

        if (kepPin == null) {
            val errorMsg = "Invalid KEP PIN value (null)"
            logMessage("Sign: Verify KEP - $errorMsg")
            isLoadingData = false
            _verifyKEPLoadState.postValue(DataLoadState.Error(UnexpectedException(errorMsg)))
            return
        }

        _verifyKEPLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = VerifyKEPParams(cardService = cardService,
                    passportService = passportService, cardProfile = cardProfile,
                    certificateIndex = certificateIndex, securePin = kepPin)
            when (val result = verifyKEPUseCase.invoke(params)) {
                is Success -> {
                    logMessage("Sign: Verify KEP - success")
                    // The canCached value was already cleared by the BOK PACE, so after this no
                    // secrets remain cached for a resume.
                    bokCached = null
                    kepCached = null
                    _verifyKEPLoadState.postValue(DataLoadState.Success(true))
                    signData()
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("Sign: Verify KEP - error")
                    logMessage(exception, "Sign: Verify KEP - exception")
                    isLoadingData = false
                    // Do not clean stored value
                    if (exception !is TagLostException) {
                        kepCached = null
                    }

                    handleException(exception, _verifyKEPLoadState)
                }
            }
        }
    }

    /**
     * Signs signParameters.dataToSign with the chosen certificate and scheme, and ends the guarded
     * sequence by clearing isLoadingData on both outcomes.
     */
    fun signData() {
        logCurrentDatetime()
        logMessage("Sign: Sign data")
        _signDataLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = SignDataParams(cardService = cardService,
                    passportService = passportService, cardProfile = cardProfile,
                    certificateIndex = certificateIndex, scheme = oidScheme,
                    hash = signParameters.dataToSign)
            when (val result = signDataUseCase.invoke(params)) {
                is Success -> {
                    val data = result.value
                    logMessage("Sign: Sign data - success")
                    isLoadingData = false
                    _signDataLoadState.postValue(DataLoadState.Success(data))
                }
                is Failure -> {
                    val exception = result.exception
                    logMessage("Sign: Sign data - error")
                    logMessage(exception, "Sign: Sign data - exception")
                    isLoadingData = false
                    handleException(exception, _signDataLoadState)
                }
            }
        }
    }

    /**
     * With no CAN or BOK cached the flow starts fresh from the BOK state. Otherwise CAN takes
     * priority: with both cached, CAN PACE runs first and its success then runs BOK PACE with
     * bokCached.
     */
    fun startOrResumeProcess() {
        if (canCached == null && bokCached == null) {
            getBOKState()
        } else {
            val paceType = if (canCached != null) PACEType.CAN else PACEType.BOK
            // The assertion holds because canCached and bokCached are only ever filled inside
            // onPINEntered, right after pinActionCached is set.
            performPACE(if (canCached != null) canCached else bokCached, paceType,
                    pinActionCached!!)
        }
    }

    /**
     * A SecurityException, either thrown directly or found as the root cause, adds to the shared
     * counter, so repeated connection checks also push handleException toward reporting the real
     * cause.
     */
    fun isTagConnected(): Boolean {
        return try {
            isoDepTag.isConnected
        } catch (e: Exception) {
            val rootCause = AppUtils.getRootCause(e)
            if (rootCause is SecurityException || e is SecurityException) {
                securityExceptionCounter++
            }
            false
        }
    }

    /**
     * Uses the counter to report the first SecurityExceptions as a lost tag. Example: starting
     * from 0, the first and second raise it to 1 and 2 and post TagLostException, and the third
     * makes it 3 and posts the real SecurityException. In the else branch the counter is
     * incremented only when e itself is a SecurityException, because && short-circuits.
     */
    fun <T : Any> handleException(
            e: Exception,
            data: MutableLiveData<DataLoadState<T>>
    ) {
        when (val rootCause = AppUtils.getRootCause(e)) {
            is SecurityException -> data.postValue(if (++securityExceptionCounter < 3) DataLoadState.Error(
                    TagLostException()) else DataLoadState.Error(rootCause))
            else -> data.postValue(if (e is SecurityException && ++securityExceptionCounter < 3) DataLoadState.Error(
                    TagLostException()) else DataLoadState.Error(e))
        }
    }

    /**
     * Requires getCardProfile to have succeeded; identity comparison on an enum constant gives the
     * same result as ==.
     */
    fun showForgottenPINButton(): Boolean {
        return cardProfile.cardProfileType === CardProfileType.COSMO
    }

    /**
     * All logging helpers delegate to LogUtils with the injected crash logger, so every step's
     * messages go to the same log.
     */
    fun clearLogs() = LogUtils.clearLogs(timberLogger)

    fun logCurrentDatetime() {
        LogUtils.logCurrentDatetime(timberLogger)
    }

    fun logMessage(message: String) {
        LogUtils.logMessage(timberLogger, message)
    }

    fun logMessage(error: Throwable, message: String) {
        LogUtils.logMessage(timberLogger, message, error)
    }
}

/*
 * Runs an NFC eID card session that ends in reading certificates, with each stage reporting
 * Loading, Success or Error to its own LiveData. initNfcCommunication opens IsoDep, CardService
 * and PassportService, then reads the card profile. After that, startOrResumeProcess either
 * queries the BOK state or reruns PACE with a cached CAN or BOK. A successful BOK PACE leads to
 * getCertificates. The lateinit services and profile, the cached secrets, the isLoadingData guard
 * and the security-error counter are shared by all stages, so initNfcCommunication has to run
 * first on every new tag.
 */
package sk.telvotec.sign.ui.certificates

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
import sk.telvotec.core.data.interactors.params.CertificateType
import sk.telvotec.core.data.interactors.params.GetBOKStatusParams
import sk.telvotec.core.data.interactors.params.GetCardProfileParams
import sk.telvotec.core.data.interactors.params.GetCertificatesParams
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.CertificatesResult
import sk.telvotec.core.data.interactors.result.GetBOKStateResult
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.certificates.GetCertificatesUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.LogUtils
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.eidexceptions.UnexpectedException

/**
 * The use cases do the card I/O; this class only sequences them, keeps session state, and writes
 * progress to the crash logger.
 */
class EIDCertificatesViewModel constructor(
    private val getCardProfileUseCase: GetCardProfileUseCase,
    private val getBOKStateUseCase: GetBOKStateUseCase,
    private val performPACEUseCase: PerformPACEUseCase,
    private val getCertificatesUseCase: GetCertificatesUseCase,
    private val timberLogger: TimberCrashLogger
) : ViewModel() {

    /**
     * Receives Loading, then Success(true) once both services are open, or Error with the
     * exception thrown while opening them.
     */
    private val _nfcInitState = MutableLiveData<DataLoadState<Boolean>>()
    val nfcInitState: LiveData<DataLoadState<Boolean>> = _nfcInitState

    private val _cardProfileLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val cardProfileLoadState: LiveData<DataLoadState<Boolean>> = _cardProfileLoadState

    /**
     * Carries only the BOK state; the full result, including the PUK state, is kept in
     * bokStateResult.
     */
    private val _getBokStateLoadState = MutableLiveData<DataLoadState<BOKState>>()
    val getBokStateLoadState: LiveData<DataLoadState<BOKState>> = _getBokStateLoadState

    private val _pinEnteredLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val pinEnteredLoadState: LiveData<DataLoadState<Boolean>> = _pinEnteredLoadState

    /**
     * The PINType inside Success tells the UI what to ask for next: BOK after a CAN PACE when no
     * BOK is cached, CAN after PINSuspendedException, and NONE once BOK PACE has succeeded.
     */
    private val _performPACELoadState = MutableLiveData<DataLoadState<PINType>>()
    val performPACELoadState: LiveData<DataLoadState<PINType>> = _performPACELoadState

    private val _certificatesLoadState = MutableLiveData<DataLoadState<CertificatesResult>>()
    val certificatesLoadState: LiveData<DataLoadState<CertificatesResult>> = _certificatesLoadState

    /**
     * Reading any of these before assignment throws UninitializedPropertyAccessException. The tag
     * and services are set by initNfcCommunication and cardProfile only by a successful
     * getCardProfile; certificateType has to be assigned from outside before getCertificates runs.
     */
    lateinit var tag: Tag
    private lateinit var isoDepTag: IsoDep
    private lateinit var cardService: CardService
    private lateinit var passportService: PassportService
    private lateinit var cardProfile: CardProfile
    lateinit var bokStateResult: GetBOKStateResult
    lateinit var certificateType: CertificateType

    /**
     * Set by performPACE and cleared when that PACE fails or the follow-up certificate read
     * finishes, so a second PACE cannot start while one is in flight.
     */
    private var isLoadingData = false
    /**
     * Entered secrets are kept here so that, after the tag is lost and reconnected,
     * startOrResumeProcess can repeat PACE without asking again. They are cleared after BOK PACE
     * succeeds or PACE fails for any reason other than TagLostException.
     */
    private var canCached: SecureString? = null
    private var bokCached: SecureString? = null
    /**
     * Counts SecurityExceptions over the ViewModel's lifetime; handleException and isTagConnected
     * both increment it.
     */
    private var securityExceptionCounter = 0

    fun clearLogs() {
        LogUtils.clearLogs(timberLogger)
    }

    fun getBOKState() {
        logCurrentDatetime()
        logMessage("Certificates: Get BOK state")

        // Loading is posted before the coroutine starts, so observers see it even if the use case
        // fails at once.
        _getBokStateLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val result = getBOKStateUseCase(
                GetBOKStatusParams(
                    cardService = cardService,
                    passportService = passportService,
                    cardProfile = cardProfile
                )
            )

            if (result is Success) {
                logMessage("Certificates: BOK state - ${result.value.bokState.name}")
                logMessage("Certificates: PUK state - ${result.value.pukState.name}")

                // Stored so that onPinChangeError can later update pukState on this same object.
                bokStateResult = result.value
                _getBokStateLoadState.postValue(
                    DataLoadState.Success(
                        result.value.bokState
                    )
                )
            }
            if (result is Failure) {
                logMessage("Certificates: Get BOK state - error")
                logMessage(result.exception, "Certificates: Get BOK state - exception")

                handleException(
                    result.exception,
                    _getBokStateLoadState
                )
            }
        }
    }

    fun getCardProfile() {
        logCurrentDatetime()
        logMessage("Certificates: Get card profile")

        _cardProfileLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val result = getCardProfileUseCase(
                GetCardProfileParams(
                    cardService = cardService,
                    passportService = passportService
                )
            )

            if (result is Success) {
                logMessage("Certificates: Get card profile - success")
                logMessage("Certificates: Get card profile -  ${result.value.cardProfileType.name}")
                logMessage("Certificates: Card type -  ${result.value.cardType.infoUrl}")

                // Must be assigned before startOrResumeProcess, because both of its branches pass
                // cardProfile to use cases. On success, the flow continues instead of posting
                // Success to _cardProfileLoadState.
                cardProfile = result.value
                startOrResumeProcess()
            }
            if (result is Failure) {
                logMessage("Certificates: Get card profile - error")
                logMessage(result.exception, "Certificates: Get card profile - exception")

                handleException(
                    result.exception,
                    _cardProfileLoadState
                )
            }
        }
    }

    fun getCertificates() {
        logCurrentDatetime()
        logMessage("Certificates: Get certificates")

        _certificatesLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val result = getCertificatesUseCase(
                GetCertificatesParams(
                    cardService = cardService,
                    passportService = passportService,
                    cardProfile = cardProfile,
                    certificateType = certificateType
                )
            )

            if (result is Success) {
                logMessage("Certificates: Get certificates - success")

                // Releases the guard left set by a successful BOK PACE, so a later PACE can run.
                isLoadingData = false
                _certificatesLoadState.postValue(
                    DataLoadState.Success(
                        result.value
                    )
                )
            }
            if (result is Failure) {
                logMessage("Certificates: Get certificates - error")
                logMessage(result.exception, "Certificates: Get certificates - exception")

                isLoadingData = false
                handleException(
                    result.exception,
                    _certificatesLoadState
                )
            }
        }
    }

    /**
     * Posts an Error to the given LiveData. The root cause is checked first and the outer
     * exception second. For example, with the counter at 0, the first and second SecurityException
     * are posted as TagLostException, and the third is posted as the real exception.
     */
    private fun <T : Any?> handleException(
        exception: Exception,
        data: MutableLiveData<DataLoadState<T>>
    ) {
        val loadState: DataLoadState<T>
        val cause = AppUtils.getRootCause(exception)
        // Security errors are reported as a lost tag until they repeat three times
        when {
            cause is SecurityException -> {
                securityExceptionCounter++
                loadState = if (securityExceptionCounter >= 3) {
                    DataLoadState.Error(cause)
                } else {
                    DataLoadState.Error(TagLostException())
                }
            }
            // Reached when the outer exception is a SecurityException but its root cause is some
            // other type.
            exception is SecurityException -> {
                securityExceptionCounter++
                loadState = if (securityExceptionCounter >= 3) {
                    DataLoadState.Error(exception)
                } else {
                    DataLoadState.Error(TagLostException())
                }
            }
            else -> {
                loadState = DataLoadState.Error(exception)
            }
        }
        // Because postValue is used, this can be called from any thread; delivery to observers
        // happens on the main thread.
        data.postValue(loadState)
    }

    fun initNfcCommunication(tag: Tag) {
        logCurrentDatetime()
        logMessage("Certificates: Init NFC")

        _nfcInitState.postValue(DataLoadState.Loading())
        try {
            this.tag = tag
            // The timeout is in milliseconds and applies to each transceive on this tag.
            isoDepTag = IsoDep.get(tag)
            isoDepTag.timeout = 8000

            // The CardService must be open before PassportService wraps it, since PassportService
            // sends its commands through it.
            cardService = CardService.getInstance(isoDepTag).apply { open() }
            passportService = PassportService(
                cardService,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE,
                true,
                true
            ).apply {
                open()
            }

            // Success is posted before the profile read, so a failed profile read shows up on
            // _cardProfileLoadState, not here.
            _nfcInitState.postValue(DataLoadState.Success(true))
            getCardProfile()
        } catch (exception: Exception) {
            logMessage("Certificates: Init NFC - error")
            logMessage(exception, "Certificates: Init NFC - exception")

            _nfcInitState.postValue(DataLoadState.Error(exception))
        }
    }

    /**
     * Returns false on any exception, including an unassigned isoDepTag, which throws
     * UninitializedPropertyAccessException. Only SecurityException, at the top level or as the
     * root cause, also bumps the shared counter.
     */
    fun isTagConnected(): Boolean {
        var connected = false
        try {
            connected = isoDepTag.isConnected
        } catch (exception: Exception) {
            val cause = AppUtils.getRootCause(exception)
            if (cause is SecurityException || exception is SecurityException) {
                securityExceptionCounter++
            }
        }
        return connected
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
     * Works in two passes over the same action and type. The first pass caches the secret and the
     * second starts PACE. The connection check sits between them, so a value entered while the tag
     * is away is still cached for startOrResumeProcess.
     */
    fun onPINEntered(
        pinAction: PINAction,
        pinType: PINType,
        pinValue: SecureString?
    ) {
        logCurrentDatetime()
        logMessage("Certificates: PIN action - ${pinAction.name}")
        logMessage("Certificates: PIN entered - ${pinType.name}")

        _pinEnteredLoadState.postValue(DataLoadState.Loading())

        // BOK_VERIFY caches the value as BOK whatever pinType is; only BOK_UNSUSPEND distinguishes
        // CAN from BOK.
        when (pinAction) {
            PINAction.BOK_VERIFY -> {
                bokCached = pinValue
            }
            PINAction.BOK_UNSUSPEND -> {
                when (pinType) {
                    PINType.CAN -> canCached = pinValue
                    PINType.BOK -> bokCached = pinValue
                    else -> _pinEnteredLoadState.postValue(
                        DataLoadState.Error(
                            CardServiceException("Invalid PIN type for PACE: ${pinType.name}")
                        )
                    )
                }
            }
            else -> _pinEnteredLoadState.postValue(
                DataLoadState.Error(
                    CardServiceException("Invalid PIN action for PACE: ${pinAction.name}")
                )
            )
        }

        // Returns without starting PACE; the cached value stays in place for when the tag
        // reconnects.
        if (!isTagConnected()) {
            _pinEnteredLoadState.postValue(
                DataLoadState.Error(TagLostException("Tag not connected"))
            )
            return
        }

        _pinEnteredLoadState.postValue(DataLoadState.Success(true))

        // Each branch here mirrors the caching pass above, so the secret just cached is the one
        // passed to PACE.
        when (pinAction) {
            PINAction.BOK_VERIFY -> {
                performPACE(pinValue, PACEType.BOK)
            }
            PINAction.BOK_UNSUSPEND -> {
                when (pinType) {
                    PINType.CAN -> {
                        performPACE(pinValue, PACEType.CAN)
                    }
                    PINType.BOK -> {
                        performPACE(pinValue, PACEType.BOK)
                    }
                    else -> _pinEnteredLoadState.postValue(
                        DataLoadState.Error(
                            CardServiceException("Invalid PIN type for PACE: ${pinType.name}")
                        )
                    )
                }
            }
            else -> _pinEnteredLoadState.postValue(
                DataLoadState.Error(
                    CardServiceException("Invalid PIN action for PACE: ${pinAction.name}")
                )
            )
        }
    }

    /**
     * Only PINSuspendedException has an effect: it marks the PUK as suspended on the stored BOK
     * result. This needs getBOKState to have succeeded earlier, or bokStateResult is unassigned.
     */
    fun onPinChangeError(error: Throwable?) {
        when (error) {
            is PINSuspendedException -> {
                bokStateResult.pukState = BOKState.SUSPENDED
            }
        }
    }

    /**
     * Runs PACE with the given secret. A CAN success can chain straight into a BOK PACE, and a BOK
     * success starts getCertificates.
     */
    fun performPACE(
        pinValue: SecureString?,
        paceType: PACEType
    ) {
        // A call made while isLoadingData is true is dropped silently, without posting anything.
        if (isLoadingData) return else isLoadingData = true

        logCurrentDatetime()
        logMessage("Certificates: Perform PACE")
        logMessage("Certificates: PACE type - ${paceType.name}")

        // The guard is released here because no coroutine will clear it.
        if (pinValue == null) {
            isLoadingData = false
            _performPACELoadState.postValue(DataLoadState.Error(UnexpectedException("Invalid ${paceType.name} value (null)")))
            return
        }
        _performPACELoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val result = performPACEUseCase(
                PerformPACEParams(
                    cardService = cardService,
                    passportService = passportService,
                    cardProfile = cardProfile,
                    paceType = paceType,
                    securePin = pinValue,
                    returnIdPICC = false
                )
            )

            when (result) {
                is Success -> {
                    logMessage("Certificates: Perform PACE - success")

                    when (paceType) {
                        // The guard is cleared before the recursive call, or that call would
                        // return at once. Example: the user unsuspends with CAN while BOK is
                        // already cached. CAN PACE succeeds, then BOK PACE runs with the cached
                        // value; with no BOK cached, Success(BOK) asks the UI for it instead.
                        PACEType.CAN -> {
                            isLoadingData = false
                            if (bokCached != null) {
                                performPACE(bokCached, PACEType.BOK)
                            } else {
                                _performPACELoadState.postValue(DataLoadState.Success(PINType.BOK))
                            }
                        }
                        // isLoadingData stays true here and is released only when getCertificates
                        // completes.
                        PACEType.BOK -> {
                            canCached = null
                            bokCached = null
                            _performPACELoadState.postValue(DataLoadState.Success(PINType.NONE))
                            // Load certificates
                            getCertificates()
                        }
                        else -> _performPACELoadState.postValue(
                            DataLoadState.Error(
                                CardServiceException("Unsupported PACE type: ${paceType.name}")
                            )
                        )
                    }
                }
                is Failure -> {
                    logMessage("Certificates: Perform PACE - error")
                    logMessage(result.exception, "Certificates: Perform PACE - exception")

                    isLoadingData = false
                    // A lost tag keeps the cached secrets so the PACE can be repeated after
                    // reconnecting; any other failure discards them.
                    if (result.exception !is TagLostException) {
                        canCached = null
                        bokCached = null
                    }

                    // A suspended BOK is reported as Success(CAN), prompting the UI to collect the
                    // CAN needed to unsuspend it.
                    when (result.exception) {
                        is PINSuspendedException -> {
                            _performPACELoadState.postValue(DataLoadState.Success(PINType.CAN))
                        }
                        else -> {
                            handleException(
                                result.exception,
                                _performPACELoadState
                            )
                        }
                    }
                }
            }
        }
    }

    fun showForgottenPINButton(): Boolean {
        // Requires cardProfile to be set, so it is only usable after a successful getCardProfile.
        return cardProfile.cardProfileType == CardProfileType.COSMO
    }

    /**
     * Called after each profile read. With nothing cached, the flow starts fresh by querying the
     * BOK state. Otherwise CAN takes precedence: with both cached, CAN PACE runs first, and its
     * success chains to BOK PACE through bokCached.
     */
    fun startOrResumeProcess() {
        if (canCached == null && bokCached == null) {
            getBOKState()
        } else {
            val pinValue: SecureString
            val paceType: PACEType
            if (canCached != null) {
                pinValue = canCached!!
                paceType = PACEType.CAN
            } else {
                pinValue = bokCached!!
                paceType = PACEType.BOK
            }
            performPACE(pinValue, paceType)
        }
    }
}

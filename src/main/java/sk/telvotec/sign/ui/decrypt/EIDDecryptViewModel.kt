/*
 * Runs a decryption with a contactless eID card over NFC. It opens the tag and reads the card
 * profile. It then either fetches the BOK state or resumes PACE from cached CAN and BOK values.
 * After a successful BOK PACE it selects the application and decrypts the supplied data. Each step
 * calls one use case in viewModelScope on the main dispatcher, reports through its own LiveData of
 * DataLoadState, and starts the next step itself when it succeeds. The steps share the services,
 * card profile, decrypt parameters, cached secrets, a busy flag and a security exception counter.
 */
package sk.telvotec.sign.ui.decrypt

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
import sk.telvotec.core.data.interactors.params.DecryptDataParams
import sk.telvotec.core.data.interactors.params.GetBOKStatusParams
import sk.telvotec.core.data.interactors.params.GetCardProfileParams
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.data.interactors.params.SelectSignAppParams
import sk.telvotec.core.data.interactors.result.GetBOKStateResult
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.decryptData.DecryptDataUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.interactors.usecase.selectApp.SelectAppUseCase
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.LogUtils
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.eidexceptions.UnexpectedException
import sk.telvotec.sign.data.DecryptParameters

class EIDDecryptViewModel(
    private val getCardProfileUseCase: GetCardProfileUseCase,
    private val getBOKStateUseCase: GetBOKStateUseCase,
    private val performPACEUseCase: PerformPACEUseCase,
    private val selectAppUseCase: SelectAppUseCase,
    private val decryptDataUseCase: DecryptDataUseCase,

    private val timberLogger: TimberCrashLogger
) : ViewModel() {

    /**
     * Set only when getCardProfile succeeds. Every later step passes it to its use case, so a step
     * that runs before that throws UninitializedPropertyAccessException.
     */
    private lateinit var cardProfile: CardProfile
    private lateinit var isoDepTag: IsoDep
    /**
     * Holds the tag from the most recent initNfcCommunication call. The IsoDep, card service and
     * passport service below are built from it and are replaced together for each new tag.
     */
    lateinit var tag: Tag
    private lateinit var cardService: CardService
    private lateinit var passportService: PassportService
    private lateinit var decryptParameters: DecryptParameters
    /**
     * Filled by a successful getBOKState. onPinChangeError writes its pukState, so that call needs
     * getBOKState to have succeeded first.
     */
    lateinit var bokStateResult: GetBOKStateResult

    /**
     * Secrets the user entered, kept across a lost tag so that startOrResumeProcess can replay
     * PACE after reconnecting. Both are cleared after a BOK PACE succeeds, or after a PACE failure
     * other than TagLostException.
     */
    private var canCached: SecureString? = null
    private var bokCached: SecureString? = null

    /**
     * Busy flag checked by performPACE and selectApp; a second call while it is set returns
     * without doing anything. selectApp does not clear it on success, so it stays set until
     * decryptData finishes.
     */
    private var isLoadingData = false
    /**
     * Counts SecurityExceptions seen by isTagConnected and handleException. Nothing in this class
     * resets it, so it accumulates over the ViewModel's lifetime.
     */
    private var securityExceptionCounter = 0

    /**
     * Each step exposes a read-only LiveData over a private MutableLiveData. Updates use
     * postValue, so when several values are posted before the main thread runs, observers receive
     * only the last of them.
     */
    private val _nfcInitState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val nfcInitState: LiveData<DataLoadState<Boolean>>
        get() = _nfcInitState

    private val _cardProfileLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val cardProfileLoadState: LiveData<DataLoadState<Boolean>>
        get() = _cardProfileLoadState

    private val _getBokStateLoadState: MutableLiveData<DataLoadState<BOKState>> = MutableLiveData()
    val getBokStateLoadState: LiveData<DataLoadState<BOKState>>
        get() = _getBokStateLoadState

    private val _pinEnteredLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val pinEnteredLoadState: LiveData<DataLoadState<Boolean>>
        get() = _pinEnteredLoadState


    /**
     * On Success it names what should be asked for next: BOK after a CAN PACE with no cached BOK,
     * CAN after a PINSuspendedException, and NONE once the BOK PACE has passed and the ENC path
     * continues.
     */
    private val _performPACELoadState: MutableLiveData<DataLoadState<PINType>> = MutableLiveData()
    val performPACELoadState: LiveData<DataLoadState<PINType>>
        get() = _performPACELoadState

    private val _selectAppLoadState: MutableLiveData<DataLoadState<Boolean>> = MutableLiveData()
    val selectAppLoadState: LiveData<DataLoadState<Boolean>>
        get() = _selectAppLoadState

    private val _decryptDataLoadState: MutableLiveData<DataLoadState<String>> = MutableLiveData()
    val decryptDataLoadState: LiveData<DataLoadState<String>>
        get() = _decryptDataLoadState

    fun initNfcCommunication(tag: Tag) {
        logCurrentDatetime()
        logMessage("Decrypt: Init NFC")

        _nfcInitState.postValue(DataLoadState.Loading())

        try {
            this.tag = tag

            // The IsoDep timeout is in milliseconds, so each transceive may wait up to 8 seconds
            // before failing.
            isoDepTag = IsoDep.get(tag).apply {
                timeout = 8000
            }

            // The card service is opened before the PassportService that wraps it is created and
            // opened. Both are then shared by every use case call that follows.
            cardService = CardService.getInstance(isoDepTag)
            cardService.open()

            passportService = PassportService(
                cardService,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE,
                true,
                true
            )
            passportService.open()
            // Success is posted before the card profile is requested, so errors from that next
            // step appear on cardProfileLoadState rather than here.
            _nfcInitState.postValue(DataLoadState.Success(true))
            getCardProfile()
        } catch (ex: Exception) {
            // Any exception from getting IsoDep or opening either service ends up here, and no
            // further step is started.
            _nfcInitState.postValue(DataLoadState.Error(ex))
        }
    }

    fun logMessage(message: String) {
        LogUtils.logMessage(timberLogger, message)
    }

    fun logMessage(error: Throwable, message: String) {
        LogUtils.logMessage(timberLogger, message, error)
    }

    fun logCurrentDatetime() {
        LogUtils.logCurrentDatetime(timberLogger)
    }

    fun clearLogs() {
        LogUtils.clearLogs(timberLogger)
    }

    /**
     * Requires initNfcCommunication to have set isoDepTag. A thrown exception is treated as
     * disconnected, and a SecurityException, either directly or as the root cause, also raises the
     * counter shared with handleException.
     */
    private fun isTagConnected(): Boolean {
        return try {
            isoDepTag.isConnected
        } catch (ex: Exception) {
            if (AppUtils.getRootCause(ex) is SecurityException || ex is SecurityException) {
                securityExceptionCounter++
            }
            return false
        }
    }


    // Security exceptions are reported as a lost tag until the third one occurs
    private fun <T> handleException(ex: Exception, data: MutableLiveData<DataLoadState<T>>) {
        // Each call raises the counter at most once, checking the root cause before the exception
        // itself. isTagConnected raises the same counter, so one failed connection check followed
        // by two failing steps already reaches 3 and posts the SecurityException itself.
        val rootCause = AppUtils.getRootCause(ex)
        if (rootCause is SecurityException) {
            securityExceptionCounter++
            if (securityExceptionCounter >= 3) {
                data.postValue(DataLoadState.Error(rootCause))
            } else {
                data.postValue(DataLoadState.Error(TagLostException()))
            }
        } else if (ex is SecurityException) {
            securityExceptionCounter++
            if (securityExceptionCounter >= 3) {
                data.postValue(DataLoadState.Error(ex))
            } else {
                data.postValue(DataLoadState.Error(TagLostException()))
            }
        } else {
            data.postValue(DataLoadState.Error(ex))
        }
    }

    /**
     * Needs the services from initNfcCommunication. On success it stores the profile and hands
     * over to startOrResumeProcess. No Success is posted on cardProfileLoadState, so after Loading
     * that LiveData changes only on an error.
     */
    fun getCardProfile() {
        logCurrentDatetime()
        logMessage("Decrypt: Get card profile")
        _cardProfileLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = GetCardProfileParams(
                cardService = cardService,
                passportService = passportService
            )
            getCardProfileUseCase.invoke(params).also { result ->
                if (result is Success) {
                    logMessage("Decrypt: Get card profile - success")
                    logMessage("Decrypt: Get card profile -  ${result.value.cardProfileType.name}")
                    logMessage("Decrypt: Card type -  ${result.value.cardType.infoUrl}")
                    cardProfile = result.value
                    startOrResumeProcess()
                }
                if (result is Failure) {
                    logMessage("Decrypt: Get card profile - error")
                    logMessage(result.exception, "Decrypt: Get card profile - exception")
                    handleException(result.exception, _cardProfileLoadState)
                }
            }
        }
    }

    /**
     * Stores the whole result, including the PUK state, in bokStateResult. Observers of
     * getBokStateLoadState receive only the BOK state.
     */
    fun getBOKState() {
        logCurrentDatetime()
        logMessage("Decrypt: Get BOK state")
        _getBokStateLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = GetBOKStatusParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile
            )
            getBOKStateUseCase.invoke(params).also { result ->
                if (result is Success) {
                    logMessage("Decrypt: BOK state - ${result.value.bokState.name}")
                    logMessage("Decrypt: PUK state - ${result.value.pukState.name}")

                    bokStateResult = result.value
                    _getBokStateLoadState.postValue(DataLoadState.Success(result.value.bokState))
                }
                if (result is Failure) {
                    logMessage("Decrypt: Get BOK state - error")
                    logMessage(result.exception, "Decrypt: Get BOK state - exception")
                    handleException(result.exception, _getBokStateLoadState)
                }
            }
        }
    }

    /**
     * Stores the value first so that a later reconnect can resume: BOK_UNSUSPEND caches CAN or
     * BOK, and BOK_VERIFY caches BOK. It then checks the tag and, if it is connected, runs PACE
     * with the same value. A disconnected tag posts TagLostException and leaves the cached value
     * for startOrResumeProcess.
     */
    fun onPINEntered(
        pinAction: PINAction,
        pinType: PINType,
        value: SecureString?,
    ) {
        logCurrentDatetime()
        logMessage("Decrypt: PIN action - ${pinAction.name}")
        logMessage("Decrypt: PIN entered - ${pinType.name}")

        _pinEnteredLoadState.postValue(DataLoadState.Loading())

        when (pinAction) {
            PINAction.BOK_UNSUSPEND -> when (pinType) {
                PINType.CAN -> canCached = value
                PINType.BOK -> bokCached = value
                else -> _pinEnteredLoadState.postValue(
                    DataLoadState.Error(
                        CardServiceException(
                            "Invalid PIN type for PACE: ${pinType.name}"
                        )
                    )
                )
            }

            PINAction.BOK_VERIFY -> bokCached = value

            else -> _pinEnteredLoadState.postValue(
                DataLoadState.Error(
                    CardServiceException("Invalid PIN action for PACE: ${pinAction.name}")
                )
            )
        }
        if (!isTagConnected()) {
            _pinEnteredLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
            return
        }
        _pinEnteredLoadState.postValue(DataLoadState.Success(true))

        when (pinAction) {
            PINAction.BOK_UNSUSPEND -> when (pinType) {
                PINType.CAN -> performPACE(value, PACEType.CAN)
                PINType.BOK -> performPACE(value, PACEType.BOK)
                else -> _pinEnteredLoadState.postValue(
                    DataLoadState.Error(
                        CardServiceException("Invalid PIN action for PACE")
                    )
                )
            }

            PINAction.BOK_VERIFY -> performPACE(value, PACEType.BOK)
            else -> _pinEnteredLoadState.postValue(
                DataLoadState.Error(
                    CardServiceException("Invalid PIN action for PACE")
                )
            )
        }
    }

    /**
     * Only a PINSuspendedException changes anything here: it marks the PUK state in bokStateResult
     * as suspended.
     */
    fun onPinChangeError(ex: Throwable?) {
        if (ex is PINSuspendedException) bokStateResult.pukState =
            BOKState.SUSPENDED
    }

    fun performPACE(
        securePin: SecureString?,
        paceType: PACEType
    ) {
        // A null pin clears the flag again right away, so the flow is left idle and only the error
        // is posted.
        if (isLoadingData) return
        isLoadingData = true

        logCurrentDatetime()
        logMessage("Decrypt: Perform PACE")
        logMessage("Decrypt: PACE type - ${paceType.name}")

        if (securePin == null) {
            logMessage("Decrypt: Perform PACE - Invalid ${paceType.name} value (null)")
            isLoadingData = false
            _performPACELoadState.postValue(
                DataLoadState.Error(UnexpectedException("Invalid ${paceType.name} value (null)"))
            )
            return
        }

        _performPACELoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = PerformPACEParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                paceType = paceType,
                securePin = securePin,
                returnIdPICC = false
            )
            performPACEUseCase.invoke(params).also { result ->
                if (result is Success) {
                    logMessage("Decrypt: Perform PACE - success")
                    // The flag is cleared before chaining, so the nested performPACE or selectApp
                    // call passes its own guard.
                    isLoadingData = false
                    when (paceType) {
                        PACEType.CAN -> {
                            // After a CAN PACE, a cached BOK runs its PACE straight away;
                            // otherwise Success(BOK) asks for the BOK. Example: if CAN and BOK
                            // were both entered before the tag dropped, reconnecting runs the CAN
                            // PACE and then the BOK PACE with no prompt.
                            bokCached?.also {
                                performPACE(it, PACEType.BOK)
                            } ?: run {
                                _performPACELoadState.postValue(DataLoadState.Success(PINType.BOK))
                            }
                        }

                        PACEType.BOK -> {
                            // The secrets are dropped once the BOK PACE succeeds, so a later
                            // reconnect starts again from getBOKState.
                            canCached = null
                            bokCached = null

                            // Only ENC continues to selectApp. QES and ES end the flow here with
                            // an error.
                            when (decryptParameters.certificateIndex) {
                                CertificateIndex.QES -> {
                                    _performPACELoadState.postValue(
                                        DataLoadState.Error(
                                            CardServiceException("Unsupported certificate for decryption")
                                        )
                                    )
                                }

                                CertificateIndex.ES -> {
                                    _performPACELoadState.postValue(
                                        DataLoadState.Error(
                                            CardServiceException("Unsupported certificate for decryption")
                                        )
                                    )
                                }

                                CertificateIndex.ENC -> {
                                    _performPACELoadState.postValue(DataLoadState.Success(PINType.NONE))
                                    selectApp()
                                }

                            }
                        }

                        PACEType.PUK,
                        PACEType.MRZ -> _performPACELoadState.postValue(
                            DataLoadState.Error(
                                CardServiceException("Unsupported PACE type: ${paceType.name}")
                            )
                        )
                    }
                }
                if (result is Failure) {
                    logMessage("Decrypt: Perform PACE - error")
                    logMessage(result.exception, "Decrypt: Perform PACE - exception")
                    isLoadingData = false
                    // After a TagLostException the caches survive, so the same secrets can be
                    // replayed on the next tag. Any other failure clears them.
                    if (result.exception !is TagLostException) {
                        canCached = null
                        bokCached = null
                    }
                    // A suspended PIN is reported as Success(CAN), asking for the CAN instead of
                    // surfacing an error.
                    if (result.exception is PINSuspendedException) {
                        _performPACELoadState.postValue(DataLoadState.Success(PINType.CAN))
                    } else {
                        handleException(result.exception, _performPACELoadState)
                    }
                }
            }
        }
    }

    /**
     * Called after the card profile is read. If CAN is cached, a CAN PACE runs, which then chains
     * the cached BOK. If only BOK is cached, a BOK PACE runs. If neither is cached, getBOKState
     * starts fresh.
     */
    fun startOrResumeProcess() {
        if (!(canCached == null && bokCached == null)) {
            if (canCached != null) {
                performPACE(canCached, PACEType.CAN)
            } else {
                performPACE(bokCached, PACEType.BOK)
            }
        } else {
            getBOKState()
        }
    }

    /**
     * Reached from a successful BOK PACE on the ENC path. On failure the busy flag is cleared. On
     * success it stays set while decryptData runs.
     */
    fun selectApp() {
        if (isLoadingData) return
        isLoadingData = true

        logCurrentDatetime()
        logMessage("Decrypt: Select APP")
        _selectAppLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = SelectSignAppParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                certificateIndex = decryptParameters.certificateIndex
            )
            selectAppUseCase.invoke(params).also { result ->
                if (result is Success) {
                    logMessage("Decrypt: Select APP - success")
                    _selectAppLoadState.postValue(DataLoadState.Success(true))
                    // The certificate index is checked again after selection, and only ENC leads
                    // to decryptData.
                    when (decryptParameters.certificateIndex) {
                        CertificateIndex.QES ->
                            _selectAppLoadState.postValue(
                                DataLoadState.Error(
                                    CardServiceException("Unsupported certificate for decryption")
                                )
                            )

                        CertificateIndex.ES ->
                            _selectAppLoadState.postValue(
                                DataLoadState.Error(
                                    CardServiceException("Unsupported certificate for decryption")
                                )
                            )

                        CertificateIndex.ENC ->
                            decryptData()
                    }
                }
                if (result is Failure) {
                    logMessage("Decrypt: Select APP - error")
                    logMessage(result.exception, "Decrypt: Select APP - exception")
                    isLoadingData = false
                    handleException(result.exception, _selectAppLoadState)
                }
            }
        }
    }

    /**
     * Has no busy guard of its own. It relies on selectApp having set the flag, and clears the
     * flag when the use case returns. The data to decrypt and the certificate index both come from
     * decryptParameters.
     */
    fun decryptData() {
        logCurrentDatetime()
        logMessage("Decrypt: Decrypt data")
        _decryptDataLoadState.postValue(DataLoadState.Loading())

        viewModelScope.launch(AppDispatchers().MAIN) {
            val params = DecryptDataParams(
                cardService = cardService,
                passportService = passportService,
                cardProfile = cardProfile,
                certificateIndex = decryptParameters.certificateIndex,
                dataToDecrypt = decryptParameters.dataToDecrypt
            )

            decryptDataUseCase.invoke(params).also { result ->
                if (result is Success) {
                    logMessage("Decrypt: Decrypt data - success")
                    isLoadingData = false
                    _decryptDataLoadState.postValue(DataLoadState.Success(result.value))
                }
                if (result is Failure) {
                    logMessage("Decrypt: Decrypt data - error")
                    logMessage(result.exception, "Decrypt: Decrypt data - exception")
                    isLoadingData = false
                    handleException(result.exception, _decryptDataLoadState)
                }
            }
        }
    }

    /**
     * Must be called before a BOK PACE or selectApp completes, because both read this lateinit
     * field inside their coroutines.
     */
    fun setParameters(parameters: DecryptParameters) {
        decryptParameters = parameters
    }
}

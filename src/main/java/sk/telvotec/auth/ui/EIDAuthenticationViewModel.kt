/*
 * Runs an eID card authentication on Android. It opens an NFC IsoDep link to the card, reads the
 * card profile and BOK state, runs PACE with a cached PIN or CAN, then steps through init EAC,
 * init session, start EAC and APDU execution using the injected use cases. Each step posts
 * Loading, Success or Error to its own LiveData so the UI can move on, and the server responses
 * are cached in fields. startOrResumeProcess reads which caches are filled to pick the step to
 * resume, and cancelEac reads them to find the session to cancel. Without a TC token URL,
 * setParameters instead builds an OpenID Connect authorize URL with a nonce that checkToken later
 * compares.
 */
package sk.telvotec.auth.ui

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.launch
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.PassportService
import org.json.JSONObject
import sk.telvotec.auth.EIDAuth
import sk.telvotec.auth.data.params.AuthenticationParameters
import sk.telvotec.auth.data.result.AuthenticationFlow
import sk.telvotec.auth.data.result.AuthenticationResult
import sk.telvotec.auth.interactors.usecase.cancelEac.CancelEacUseCase
import sk.telvotec.auth.interactors.usecase.executeAPDUs.ExecuteAPDUsUseCase
import sk.telvotec.auth.interactors.usecase.initEAC.InitEacUseCase
import sk.telvotec.auth.interactors.usecase.initSession.InitSessionUseCase
import sk.telvotec.auth.interactors.usecase.startEac.StartEacUseCase
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.RestLogger
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.Environment
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsUseCaseParams
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.data.interactors.result.Chat
import sk.telvotec.core.data.interactors.result.GDPRData
import sk.telvotec.core.data.interactors.result.GetBOKStateResult
import sk.telvotec.core.data.network.response.ExecAPDUsResponse
import sk.telvotec.core.data.network.response.InitEacResponse
import sk.telvotec.core.data.network.response.InitSessionResponse
import sk.telvotec.core.data.network.response.StartEacResponse
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.LogUtils
import sk.telvotec.core.utils.profiles.CardProfile
import sk.telvotec.eidexceptions.EacFailedException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.eidexceptions.TokenInvalidException
import sk.telvotec.eidexceptions.UnexpectedException

internal class EIDAuthenticationViewModel(
    internal val getCardProfileUseCase: GetCardProfileUseCase,
    internal val initEacUseCase: InitEacUseCase,
    internal val initSessionUseCase: InitSessionUseCase,
    internal val startEacUseCase: StartEacUseCase,
    internal val getBOKStateUseCase: GetBOKStateUseCase,
    internal val performPACEUseCase: PerformPACEUseCase,
    internal val executeAPDUsUseCase: ExecuteAPDUsUseCase,
    internal val cancelEacUseCase: CancelEacUseCase,

    private val restLogger: RestLogger,
    private val timberLogger: TimberCrashLogger
) : ViewModel() {

    /**
     * Re-entry guard for performPACE: while it is true, performPACE returns at once, so a repeated
     * PIN submission or resume cannot start a second PACE run in parallel.
     */
    internal var isLoadingData: Boolean = false
    /**
     * Shared by isTagConnected and handleException; once it reaches 3, handleException posts the
     * real SecurityException instead of reporting a lost tag.
     */
    private var securityExceptionCounter: Int = 0

    /**
     * Nonce placed in the authorize URL by setParameters; checkToken compares the token's nonce
     * claim against it, and both checkToken and checkAuthorizationCode reset it to null.
     */
    private var nonceEncoded: String? = null

    lateinit var authenticationParameters: AuthenticationParameters
    internal lateinit var refreshAddress: String
    internal lateinit var serverAddress: String

    /**
     * The card and tag fields below are set only by initNfcCommunication; reading them before that
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var cardService: CardService
    internal lateinit var passportService: PassportService

    lateinit var tag: Tag
    private lateinit var isoDepTag: IsoDep

    /**
     * The card profile and BOK state result act as progress markers: startOrResumeProcess tests
     * isInitialized on them to decide which step runs next.
     */
    internal lateinit var cardProfile: CardProfile
    lateinit var bokStateResult: GetBOKStateResult
    /**
     * The cached server responses mark later progress; cancelEac takes session data from the most
     * advanced one that is non-null.
     */
    internal var initEacResponseCached: InitEacResponse? = null
    internal var startEacResponseCached: StartEacResponse? = null
    internal var initSessionResponseCached: InitSessionResponse? = null
    internal var gdprDataCached: GDPRData? = null
    internal var execAPDUsResponseCached: ExecAPDUsResponse? = null

    /**
     * Secrets are kept here between PIN entry and PACE so startOrResumeProcess can replay PACE
     * after the tag reconnects; clearData drops them.
     */
    internal var bokCached: SecureString? = null
    internal var canCached: SecureString? = null

    /**
     * Carries the composed authorize URL on success; Loading means the card flow is waiting for a
     * tag.
     */
    private val _setupState = MutableLiveData<DataLoadState<String>>()
    val setupState: LiveData<DataLoadState<String>> = _setupState

    private val _nfcInitState = MutableLiveData<DataLoadState<Boolean>>()
    val nfcInitState: LiveData<DataLoadState<Boolean>> = _nfcInitState

    internal val _cardProfileLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val cardProfileLoadState: LiveData<DataLoadState<Boolean>> = _cardProfileLoadState

    internal val _initEacLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val initEacLoadState: LiveData<DataLoadState<Boolean>> = _initEacLoadState

    internal val _initSessionLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val initSessionLoadState: LiveData<DataLoadState<Boolean>> = _initSessionLoadState

    internal val _getBokLoadState = MutableLiveData<DataLoadState<BOKState>>()
    val getBokLoadState: LiveData<DataLoadState<BOKState>> = _getBokLoadState

    private val _pinEnteredLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val pinEnteredLoadState: LiveData<DataLoadState<Boolean>> = _pinEnteredLoadState

    internal val _performPACELoadState = MutableLiveData<DataLoadState<PINType>>()
    val performPACELoadState: LiveData<DataLoadState<PINType>> = _performPACELoadState

    internal val _startEacLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val startEacLoadState: LiveData<DataLoadState<Boolean>> = _startEacLoadState

    internal val _executeAPDUsLoadState = MutableLiveData<DataLoadState<AuthenticationResult>>()
    val executeAPDUsLoadState: LiveData<DataLoadState<AuthenticationResult>> = _executeAPDUsLoadState

    private val _getIdTokenLoadState = MutableLiveData<DataLoadState<String>>()
    val getIdTokenLoadState: LiveData<DataLoadState<String>> = _getIdTokenLoadState

    private val _getAuthorizationCodeLoadState = MutableLiveData<DataLoadState<String>>()
    val getAuthorizationCodeLoadState: LiveData<DataLoadState<String>> = _getAuthorizationCodeLoadState

    private val _getGDPRDataLoadState = MutableLiveData<DataLoadState<GDPRData>>()
    val getGDPRDataLoadState: LiveData<DataLoadState<GDPRData>> = _getGDPRDataLoadState

    internal val _cancelEacLoadState = MutableLiveData<DataLoadState<Boolean>>()
    val cancelEacLoadState: LiveData<DataLoadState<Boolean>> = _cancelEacLoadState

    /**
     * A user cancel shows a loading state only when there is a cached session to cancel on the
     * server.
     */
    fun onAuthenticationCancel() {
        cancelEac(showLoading = true)
    }

    /**
     * clearData runs before the coroutine starts, so the caches are already empty while
     * cancelEacLaunch runs; the session values were passed in as arguments beforehand.
     */
    private fun cancelEac(sessionId: String, module: String, method: String, error: Throwable? = null) {
        logCurrentDatetime()
        logMessage("Authentication: Cancel EAC")
        clearData()
        viewModelScope.launch(AppDispatchers().MAIN) {
            cancelEacLaunch(sessionId, module, method, error)
        }
    }

    /**
     * Picks the most advanced cached response in the order exec APDUs, start EAC, init session,
     * init EAC. Each let returns Unit, which is non-null, so the elvis chain stops at the first
     * hit. When nothing is cached there is no server session, so the data is cleared and Success
     * is posted directly.
     */
    internal fun cancelEac(showLoading: Boolean = false, exception: Throwable? = null) {
        // A wrapper whose root cause is a SecurityException is replaced by that cause; any other
        // exception is passed on unchanged, and null stays null.
        val rootCause = if (exception != null) AppUtils.getRootCause(exception) else null
        val error = (if (rootCause is SecurityException) rootCause else exception)
        execAPDUsResponseCached?.let {
            if (showLoading) {
                _cancelEacLoadState.postValue(DataLoadState.Loading())
            }
            cancelEac(
                it.sessionId,
                it.module,
                it.method,
                error
            )
        } ?: startEacResponseCached?.let {
            if (showLoading) {
                _cancelEacLoadState.postValue(DataLoadState.Loading())
            }
            cancelEac(
                it.sessionId,
                it.module,
                it.method,
                error
            )
        } ?: initSessionResponseCached?.let {
            if (showLoading) {
                _cancelEacLoadState.postValue(DataLoadState.Loading())
            }
            cancelEac(
                it.sessionId,
                it.module,
                it.method,
                error
            )
        } ?: initEacResponseCached?.let {
            if (showLoading) {
                _cancelEacLoadState.postValue(DataLoadState.Loading())
            }
            cancelEac(
                it.sessionId,
                it.module,
                it.method,
                error
            )
        } ?: run {
            clearData()
            _cancelEacLoadState.postValue(DataLoadState.Success(true))
        }
    }

    fun initNfcCommunication(tag: Tag) {
        // Card communication only makes sense in the TC token flow, so without that URL the call
        // does nothing and posts no state.
        if (authenticationParameters.tcTokenUrl == null) return
        logCurrentDatetime()
        logMessage("Authentication: Init NFC")
        _nfcInitState.postValue(DataLoadState.Loading())
        try {
            this.tag = tag
            isoDepTag = IsoDep.get(tag).apply {
                // 8 * 1000 = 8000 ms transceive timeout for each exchange with the card.
                this.timeout = 8 * 1000
            }
            // The card service must be opened before PassportService wraps it and opens its own
            // session on top.
            cardService = CardService.getInstance(isoDepTag)
            cardService.open()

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
            _nfcInitState.postValue(DataLoadState.Success(true))
            // A successful connection goes straight on to reading the card profile.
            getCardProfile()
        } catch (e: Exception) {
            logMessage("Authentication: Init NFC - error")
            logMessage(e, "Authentication: Init NFC - exception")
            // Any failure while opening the tag or either service is reported through nfcInitState
            // only; the flow does not go on.
            _nfcInitState.postValue(DataLoadState.Error(e))
        }
    }

    fun getCardProfile() {
        logCurrentDatetime()
        logMessage("Authentication: Get card profile")
        _cardProfileLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            getCardProfileLaunch()
        }
    }

    /**
     * Requires cardProfile to have been loaded, otherwise the lateinit access throws.
     */
    fun showForgottenPINButton() = cardProfile.cardProfileType == CardProfileType.COSMO

    /**
     * GDPR data can be shown only after init session has succeeded and the GDPR data is cached;
     * each missing precondition posts its own error.
     */
    fun showGDPRData() {
        if (initSessionResponseCached == null) {
            _getGDPRDataLoadState.postValue(
                DataLoadState.Error(
                    CardServiceException(
                        "Init session error"
                    )
                )
            )
        } else if (gdprDataCached == null) {
            _getGDPRDataLoadState.postValue(
                DataLoadState.Error(
                    CardServiceException(
                        "GDPR data not loaded error"
                    )
                )
            )
        } else {
            _getGDPRDataLoadState.postValue(DataLoadState.Success(gdprDataCached!!))
        }
    }

    /**
     * Replaces the optional chat list with the user's choices; a null list or missing GDPR data
     * leaves things unchanged.
     */
    fun onGDPRConfirm(optionalChat: List<Chat>?) {
        if (optionalChat != null && gdprDataCached != null) {
            gdprDataCached!!.optionalChat = optionalChat
        }
    }

    /**
     * Required entries are always included and optional ones only when checked, with required ones
     * first. For example, required [A] with optional [B checked, C unchecked] gives [A, B]; with
     * no GDPR data the list is empty.
     */
    fun getFinalChat(): List<String> {
        val finalChatList = mutableListOf<String>()
        gdprDataCached?.requiredChat?.forEach { chat ->
            finalChatList.add(chat.name)
        }
        gdprDataCached?.optionalChat?.forEach { chat ->
            if (chat.checked) {
                finalChatList.add(chat.name)
            }
        }
        return finalChatList
    }

    fun getBOKState() {
        logCurrentDatetime()
        logMessage("Authentication: Get BOK state")
        _getBokLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            getBokStateLaunch()
        }
    }

    /**
     * The secret is cached first, so it stays available for startOrResumeProcess even when the tag
     * turns out to be disconnected. The PIN action and type then choose the PACE mode: BOK_VERIFY
     * uses the BOK and resets secure messaging, while BOK_UNSUSPEND uses a CAN or BOK without
     * resetting it.
     */
    fun onPINEntered(pinAction: PINAction, pinType: PINType, securePin: SecureString) {
        logCurrentDatetime()
        logMessage("Authentication: PIN action - ${pinAction.name}")
        logMessage("Authentication: PIN entered - ${pinType.name}")
        _pinEnteredLoadState.postValue(DataLoadState.Loading())
        pinAction.let {
            when (it) {
                PINAction.BOK_VERIFY -> bokCached = securePin
                PINAction.BOK_UNSUSPEND -> when (pinType) {
                    PINType.CAN -> canCached = securePin
                    PINType.BOK -> bokCached = securePin
                    else -> _pinEnteredLoadState.postValue(
                        DataLoadState.Error(
                            CardServiceException(
                                "Invalid PIN action for PACE"
                            )
                        )
                    )
                }
                else -> _pinEnteredLoadState.postValue(
                    DataLoadState.Error(
                        CardServiceException(
                            "Invalid PIN action for PACE"
                        )
                    )
                )
            }
        }
        // A lost tag ends the call here; the secret cached above lets the flow resume once a tag
        // is connected again.
        if (!isTagConnected()) {
            _pinEnteredLoadState.postValue(DataLoadState.Error(TagLostException("Tag not connected")))
            return
        }
        _pinEnteredLoadState.postValue(DataLoadState.Success(true))
        pinAction.let {
            when (it) {
                PINAction.BOK_VERIFY -> performPACE(securePin, PACEType.BOK, true)
                PINAction.BOK_UNSUSPEND -> performPACE(
                    securePin,
                    when (pinType) {
                        PINType.CAN -> PACEType.CAN
                        PINType.BOK -> PACEType.BOK
                        else -> {
                            _pinEnteredLoadState.postValue(
                                DataLoadState.Error(
                                    CardServiceException(
                                        "Invalid PIN action for PACE"
                                    )
                                )
                            )
                            // Returns from onPINEntered from inside the argument expression, so
                            // performPACE is never called for an unsupported PIN type.
                            return
                        }
                    },
                    false
                )
                else -> _pinEnteredLoadState.postValue(
                    DataLoadState.Error(
                        CardServiceException("Invalid PIN action for PACE")
                    )
                )
            }
        }
    }

    /**
     * A null secret posts an UnexpectedException and releases the guard; otherwise the PACE work
     * runs in a coroutine on the main dispatcher.
     */
    internal fun performPACE(securePin: SecureString?, paceType: PACEType, resetSecureMessaging: Boolean = false) {
        if (isLoadingData) return else isLoadingData = true
        logCurrentDatetime()
        logMessage("Authentication: Perform PACE")
        logMessage("Authentication: PACE type - ${paceType.name}")
        if (securePin == null) {
            logMessage("Authentication: Perform PACE - Invalid ${paceType.name} value (null)")
            _performPACELoadState.postValue(
                DataLoadState.Error(
                    UnexpectedException("Invalid ${paceType.name} value (null)")
                )
            )
            isLoadingData = false
            return
        }
        _performPACELoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            performPaceLaunch(
                paceType,
                securePin,
                resetSecureMessaging
            )
        }
    }

    /**
     * A suspension reported while changing the PIN is recorded as a suspended PUK on the cached
     * BOK state result.
     */
    fun onPinChangeError(e: Throwable?) {
        if (e is PINSuspendedException) {
            bokStateResult.pukState = BOKState.SUSPENDED
        }
    }

    /**
     * Init EAC needs the TC token URL; without it an IllegalStateException is posted instead of
     * starting the call.
     */
    fun initEac() {
        logCurrentDatetime()
        logMessage("Authentication: Init EAC")
        if (authenticationParameters.tcTokenUrl == null) {
            logMessage("Authentication: TcTokenUrl not specified")
            _initEacLoadState.postValue(
                DataLoadState.Error(
                    IllegalStateException("Authentication - TcTokenUrl not specified")
                )
            )
        } else {
            _initEacLoadState.postValue(DataLoadState.Loading())
            viewModelScope.launch(AppDispatchers().MAIN) {
                initEacLaunch()
            }
        }
    }

    /**
     * Init session depends on a cached init EAC response and refuses to start without one.
     */
    fun initSession() {
        logCurrentDatetime()
        logMessage("Authentication: Init session")
        if (initEacResponseCached == null) {
            logMessage("Authentication: Init session - Init EAC was not completed")
            _initSessionLoadState.postValue(
                DataLoadState.Error(UnexpectedException("Init EAC was not completed"))
            )
        } else {
            _initSessionLoadState.postValue(DataLoadState.Loading())
            viewModelScope.launch(AppDispatchers().MAIN) {
                initSessionLaunch()
            }
        }
    }

    /**
     * Start EAC depends on a cached init session response; idPICC is passed straight to the launch
     * helper.
     */
    fun startEac(idPICC: String) {
        logCurrentDatetime()
        logMessage("Authentication: Start EAC")
        if (initSessionResponseCached == null) {
            logMessage("Authentication: Init session was not completed")
            _startEacLoadState.postValue(
                DataLoadState.Error(UnexpectedException("Init session was not completed"))
            )
        } else {
            _startEacLoadState.postValue(DataLoadState.Loading())
            viewModelScope.launch(AppDispatchers().MAIN) {
                startEacLaunch(idPICC)
            }
        }
    }

    /**
     * No precondition is checked here; the given parameters go unchanged to the APDU execution
     * helper.
     */
    fun executeAPDUs(executeAPDUsUseCaseParams: ExecuteAPDUsUseCaseParams) {
        logCurrentDatetime()
        logMessage("Authentication: Execute APDUs")
        _executeAPDUsLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            executeAPDUsLaunch(executeAPDUsUseCaseParams)
        }
    }

    /**
     * The token is split on dots and needs at least a header and a payload; for "h.p.s" the
     * payload is "p". The payload is decoded with the URL-safe Base64 decoder as UTF-8 JSON, and
     * its "nonce" claim must equal nonceEncoded. A payload with no nonce claim, or with characters
     * that are not valid Base64, makes getString or decode throw out of this method.
     */
    fun checkToken(idToken: String) {
        val charset = Charset.forName("UTF-8")
        val jwt = idToken.split(".")
        if (jwt.size < 2) {
            _getIdTokenLoadState.postValue(
                DataLoadState.Error(
                    TokenInvalidException(
                        "Missing header or payload"
                    )
                )
            )
        } else {
            val payload = String(Base64.getUrlDecoder().decode(jwt[1].toByteArray(charset)), charset)
            if (JSONObject(payload).getString("nonce") == nonceEncoded) {
                // Clearing the nonce after a match means the same token fails a second check,
                // because a String never equals null.
                nonceEncoded = null
                authenticationParameters.clear()
                _getIdTokenLoadState.postValue(DataLoadState.Success(idToken))
            } else _getIdTokenLoadState.postValue(
                DataLoadState.Error(
                    TokenInvalidException(
                        "Token validation failed"
                    )
                )
            )
        }
    }

    /**
     * The authorization code is not inspected; the nonce and parameters are cleared and the code
     * is passed on as it is.
     */
    fun checkAuthorizationCode(authorizationCode: String) {
        nonceEncoded = null
        authenticationParameters.clear()
        _getAuthorizationCodeLoadState.postValue(DataLoadState.Success(authorizationCode))
    }

    /**
     * Also returns false when isoDepTag was never set, because the lateinit access throws inside
     * the try. Security exceptions are counted toward the threshold in handleException.
     */
    fun isTagConnected(): Boolean {
        return try {
            isoDepTag.isConnected()
        } catch (e: Exception) {
            if (AppUtils.getRootCause(e) is SecurityException || e is SecurityException) {
                securityExceptionCounter++
            }
            false
        }
    }

    // Security exceptions are reported as a lost tag until they have occurred three times
    internal fun <T> handleException(exception: Exception, dataLoadState: MutableLiveData<DataLoadState<T>>) {
        // The root cause is checked first, so a SecurityException wrapped in another exception
        // counts the same as a direct one. The pre-increment compares the new value: with the
        // counter at 0, the first two exceptions post TagLostException and the third posts the
        // SecurityException itself. Counts added by isTagConnected bring that point closer.
        val rootCause = AppUtils.getRootCause(exception)
        if (rootCause is SecurityException) {
            dataLoadState.postValue(
                if (++securityExceptionCounter >= 3) DataLoadState.Error(rootCause)
                else DataLoadState.Error(TagLostException())
            )
        } else if (exception is SecurityException) {
            if (++securityExceptionCounter >= 3) {
                dataLoadState.postValue(DataLoadState.Error(exception))
            } else {
                dataLoadState.postValue(DataLoadState.Error(TagLostException()))
            }
        } else {
            dataLoadState.postValue(DataLoadState.Error(exception))
        }
    }

    /**
     * Only tcTokenUrl is copied into the existing parameters, so setParameters must have run
     * first. Without a connected tag the state goes to Loading to wait for one; otherwise the flow
     * resumes where it stopped.
     */
    fun updateParameters(authenticationParameters: AuthenticationParameters) {
        this.authenticationParameters.tcTokenUrl = authenticationParameters.tcTokenUrl
        if (!::isoDepTag.isInitialized || !isTagConnected()) {
            _setupState.postValue(DataLoadState.Loading())
        } else {
            startOrResumeProcess()
        }
    }

    /**
     * A non-empty TC token URL selects the card flow and only posts Loading. Without one the
     * OpenID Connect flow is used, which needs a client ID.
     */
    fun setParameters(authenticationParameters: AuthenticationParameters) {
        this.authenticationParameters = authenticationParameters
        if (TextUtils.isEmpty(authenticationParameters.tcTokenUrl)) {
            if (TextUtils.isEmpty(authenticationParameters.clientId)) {
                _setupState.postValue(
                    DataLoadState.Error(
                        IllegalStateException(
                            "Authentication - Client ID not specified"
                        )
                    )
                )
            } else {
                // The setting "sk.telvotec.eid.authorizeUrl" points it at another identity provider.
                val authorizationUrl = System.getProperty("sk.telvotec.eid.authorizeUrl") ?: when (EIDAuth.environment) {
                    Environment.PLAUT_DEV -> "https://dev.idp.example/eDocIdP-eid32/profile/oidc/authorize"
                    Environment.PLAUT_TEST -> "https://identity.idp.example/idp/profile/oidc/authorize"
                    Environment.MINV_TEST -> "https://teidas.minv.sk/idp/profile/oidc/authorize"
                    Environment.MINV_PROD -> "https://eidas.minv.sk/idp/profile/oidc/authorize"
                    else -> "https://identity.idp.example/idp/profile/oidc/authorize"
                }
                // Both PLAUT environments share one redirect, and an unknown environment uses the
                // same redirect as MINV_TEST.
                val redirectUrl = when (EIDAuth.environment) {
                    Environment.PLAUT_DEV, Environment.PLAUT_TEST -> "sk.vendor.eid://authResult?success=true"
                    Environment.MINV_TEST -> "sk.minv.eid-test://authResult?success=true"
                    Environment.MINV_PROD -> "sk.minv.eid://authResult?success=true"
                    else -> "sk.minv.eid-test://authResult?success=true"
                }
                // A caller-supplied nonce is kept. Otherwise 32 SecureRandom bytes are encoded as
                // URL-safe Base64 without line breaks, which gives 44 characters including one
                // padding character.
                val nonce = if (TextUtils.isEmpty(authenticationParameters.nonce)) {
                    val nonceBytes = ByteArray(32)
                    SecureRandom().nextBytes(nonceBytes)
                    android.util.Base64.encodeToString(nonceBytes, android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE)
                } else authenticationParameters.nonce

                // Stored before the URL is built so checkToken can later compare the returned
                // token's nonce with the one that was sent.
                nonceEncoded = nonce
                // The two flows differ only in response_type: IMPLICIT asks for id_token and
                // AUTH_CODE asks for code.
                val composedAuthorizationUrl = when (authenticationParameters.authenticationFlow) {
                    AuthenticationFlow.IMPLICIT -> "$authorizationUrl" +
                            "?response_type=id_token" +
                            "&client_id=${authenticationParameters.clientId}" +
                            "&redirect_uri=${redirectUrl}" +
                            "&nonce=${nonceEncoded}" +
                            "&scope=openid"
                    AuthenticationFlow.AUTH_CODE -> "$authorizationUrl" +
                            "?response_type=code" +
                            "&client_id=${authenticationParameters.clientId}" +
                            "&redirect_uri=${redirectUrl}" +
                            "&nonce=${nonceEncoded}" +
                            "&scope=openid"
                    else -> {
                        // An unknown flow returns here, so no Success is posted and no URL is
                        // produced.
                        _setupState.postValue(
                            DataLoadState.Error(
                                EacFailedException("Invalid authentication code flow")
                            )
                        )
                        return
                    }
                }
                _setupState.postValue(DataLoadState.Success(composedAuthorizationUrl))
            }
        } else {
            _setupState.postValue(DataLoadState.Loading())
        }
    }

    /**
     * Clears both the Timber-based log and the REST log.
     */
    fun clearLogs() {
        LogUtils.clearLogs(timberLogger)
        restLogger.clearLogs()
    }

    fun logCurrentDatetime() {
        LogUtils.logCurrentDatetime(timberLogger)
    }

    fun logMessage(message: String) {
        LogUtils.logMessage(timberLogger, message)
    }

    fun logMessage(throwable: Throwable, message: String) {
        LogUtils.logMessage(timberLogger, message, throwable)
    }

    /**
     * A cached CAN takes priority over a cached BOK when replaying PACE. Otherwise, in the TC
     * token flow, the next step follows from what has already been gathered: nothing leads to the
     * card profile, a profile alone leads to the BOK state, both lead to init EAC, an init EAC
     * response leads to init session, and an init session response re-posts the BOK state so the
     * UI asks for the PIN again. Once a start EAC response is cached, no branch matches and
     * nothing happens.
     */
    internal fun startOrResumeProcess() {
        if (canCached != null || bokCached != null) {
            if (canCached!=null) {
                performPACE(canCached!!, PACEType.CAN,false)
            } else {
                performPACE(bokCached, PACEType.BOK,false)
            }
        } else if (authenticationParameters.tcTokenUrl != null && !::cardProfile.isInitialized &&
            !::bokStateResult.isInitialized && initEacResponseCached == null &&
            initSessionResponseCached == null && startEacResponseCached == null
        ) {
            getCardProfile()
        } else if (authenticationParameters.tcTokenUrl != null && ::cardProfile.isInitialized &&
            !::bokStateResult.isInitialized && initEacResponseCached == null &&
            initSessionResponseCached == null && startEacResponseCached == null
        ) {
            getBOKState()
        } else if (authenticationParameters.tcTokenUrl != null && ::cardProfile.isInitialized &&
            ::bokStateResult.isInitialized && initEacResponseCached == null &&
            initSessionResponseCached == null && startEacResponseCached == null
        ) {
            initEac()
        } else if (authenticationParameters.tcTokenUrl != null && ::cardProfile.isInitialized &&
            ::bokStateResult.isInitialized && initEacResponseCached != null &&
            initSessionResponseCached == null && startEacResponseCached == null
        ) {
            initSession()
        } else if (authenticationParameters.tcTokenUrl != null && ::cardProfile.isInitialized &&
            ::bokStateResult.isInitialized && initEacResponseCached != null &&
            initSessionResponseCached != null && startEacResponseCached == null
        ) {
            _getBokLoadState.postValue(DataLoadState.Success(bokStateResult.bokState))
        }
    }

    /**
     * Drops only the server responses and keeps the GDPR data and cached secrets; clearData below
     * also clears those.
     */
    internal fun clearResponses() {
        initEacResponseCached = null
        initSessionResponseCached = null
        startEacResponseCached = null
        execAPDUsResponseCached = null
    }

    private fun clearData() {
        initEacResponseCached = null
        initSessionResponseCached = null
        gdprDataCached = null
        startEacResponseCached = null
        execAPDUsResponseCached = null

        canCached = null
        bokCached = null
    }
}

/*
 * Runs an eID authentication screen. It loads an address from the view model in a WebView created
 * in code and catches that WebView's custom-scheme redirects. It runs the card exchange over NFC
 * through the view model and hands the final token, code or address back through the handler. The
 * view model publishes one LiveData per step, and subscribeToData routes each one to a handler
 * method. That method either moves the flow on or switches between the state view, the PIN bottom
 * sheet, the GDPR layout and the verification-code layout. Errors go through handleError,
 * handlePINError or handleFatalError, and the fatal path picks its screen from the view model's
 * resultAction.
 */
package sk.telvotec.auth.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.nfc.Tag
import android.nfc.TagLostException
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.auth.EIDAuth
import sk.telvotec.auth.data.params.AuthenticationParameters
import sk.telvotec.auth.data.result.AuthenticationResult
import sk.telvotec.auth.data.result.AuthenticationResultAction
import sk.telvotec.auth.databinding.FragmentEidAuthenticationBinding
import sk.telvotec.auth.di.koinComponent.AuthKoinComponent
import sk.telvotec.auth.ui.adapters.EIDAuthenticationChatAdapter
import sk.telvotec.auth.utils.AuthIntentParser
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DeviceUtils
import sk.telvotec.base.utils.common.DialogUtils
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.Environment
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.params.StateViewType
import sk.telvotec.core.data.interactors.result.GDPRData
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.ui.pinView.PinViewBottomSheet
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.eidexceptions.EacFailedException
import sk.telvotec.eidexceptions.PINCode
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.ServerException
import sk.telvotec.eidexceptions.UnsupportedSDKVersionException
import sk.telvotec.eidexceptions.UsedTokenException
import sk.telvotec.pinmanagement.data.params.NewPinParameters

/**
 * The screen shown at any moment is whichever of stateView, layoutGdprContent or layoutContent was
 * made visible last. showStateView is the method that hides the other two and shows the state
 * view.
 */
class EIDAuthenticationFragment :
    BaseFragment<FragmentEidAuthenticationBinding, EIDAuthenticationHandler>(), AuthKoinComponent {

    companion object {
        /**
         * newInstance is the only shown code that assigns authenticationParameters, and
         * onInternetAvailable is the shown code that reads it.
         */
        fun newInstance(authenticationParameters: AuthenticationParameters): EIDAuthenticationFragment {
            val fragment = EIDAuthenticationFragment()
            fragment.authenticationParameters = authenticationParameters
            return fragment
        }
    }

    /**
     * Resolved through Koin's viewModel delegate on first access.
     */
    private val viewModel: EIDAuthenticationViewModel by viewModel()
    /**
     * Holds the caller's starting parameters. handleFatalError and the PIN error handlers read
     * viewModel.authenticationParameters instead of this field.
     */
    private var authenticationParameters: AuthenticationParameters by notNullParameter()

    /**
     * Null until handleSetupState succeeds and again after onDestroyView. getResult treats null as
     * a fatal error, because the result redirect is caught only by this WebView's client.
     */
    private var webView: WebView? = null
    /**
     * Set only when the GDPR data has optional entries. The continue button passes its selected
     * items to the view model; when it is null, nothing is passed but the PIN sheet still opens.
     */
    private var optionalChatAdapter: EIDAuthenticationChatAdapter? = null

    /**
     * Clears the view model's log and writes its header before anything else is logged, then asks
     * the handler to set its network listener.
     */
    override fun onViewModelReady() {
        initLogger()
        handler.setNetworkListener()
    }

    /**
     * The toolbar back button, GDPR cancel and the cancel button all call onAuthenticationCancel,
     * whose outcome arrives in cancelEacLoadState. GDPR continue reports the optional choices
     * first and then opens the sheet for BOK_VERIFY.
     */
    override fun onViewReady() {
        binding.toolbar.txtToolbarTitle.text = getString(sk.telvotec.core.R.string.auth_Authentication)
        binding.toolbar.btnMenuBack.setOnClickListener {
            viewModel.onAuthenticationCancel()
        }
        binding.btnGdprContinue.setOnClickListener {
            optionalChatAdapter?.let { viewModel.onGDPRConfirm(it.selectedItems) }
            binding.pinViewBottomSheet.showPinView(
                fragment = this,
                pinAction = PINAction.BOK_VERIFY,
                canBeCancelled = true
            )
        }
        binding.btnGdprCancel.setOnClickListener {
            viewModel.onAuthenticationCancel()
        }
        binding.btnCancel.setOnClickListener {
            viewModel.onAuthenticationCancel()
        }
        // setPinView registers the listener that forwards entered PINs, so it has to run before
        // any PIN entry can reach the view model. showConnectionInfo changes the state view only
        // when internet or NFC is missing.
        setPinView()
        setScrollListener()
        showConnectionInfo()
    }

    override fun onDestroyView() {
        // History and cache are cleared before destroy is called. Any exception is swallowed so
        // that super.onDestroyView still runs, and the field is set to null so that getResult can
        // tell the WebView is gone.
        try {
            this.webView?.let {
                it.clearHistory()
                it.clearCache(true)
                it.destroy()
                this.webView = null
            }
        } catch (e: Exception) {
            // ignore
        }
        super.onDestroyView()
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentEidAuthenticationBinding {
        // attachToParent is false, so the returned root is added to the container by the fragment
        // framework rather than here.
        return FragmentEidAuthenticationBinding.inflate(
            inflater, container, false
        )
    }

    /**
     * Each LiveData is observed with the fragment as owner. The four init steps share
     * handleInitState, which reacts only to their errors.
     */
    override fun subscribeToData() {
        viewModel.apply {
            setupState.observe(this@EIDAuthenticationFragment) {
                handleSetupState(it)
            }
            nfcInitState.observe(this@EIDAuthenticationFragment) {
                handleInitState(it)
            }
            cardProfileLoadState.observe(this@EIDAuthenticationFragment) {
                handleInitState(it)
            }
            initEacLoadState.observe(this@EIDAuthenticationFragment) {
                handleInitState(it)
            }
            initSessionLoadState.observe(this@EIDAuthenticationFragment) {
                handleInitState(it)
            }
            getBokLoadState.observe(this@EIDAuthenticationFragment) {
                handleBokLoadState(it)
            }
            pinEnteredLoadState.observe(this@EIDAuthenticationFragment) {
                handlePINEnteredLoadState(it)
            }
            performPACELoadState.observe(this@EIDAuthenticationFragment) {
                handlePerformPACELoadState(it)
            }
            startEacLoadState.observe(this@EIDAuthenticationFragment) {
                handleStartEacLoadState(it)
            }
            executeAPDUsLoadState.observe(this@EIDAuthenticationFragment) {
                handleExecuteAPDUsLoadState(it)
            }
            getIdTokenLoadState.observe(this@EIDAuthenticationFragment) {
                handleGetIdTokenLoadState(it)
            }
            getAuthorizationCodeLoadState.observe(this@EIDAuthenticationFragment) {
                handleGetAuthorizationCodeLoadState(it)
            }
            getGDPRDataLoadState.observe(this@EIDAuthenticationFragment) {
                handleGDPRDataLoadState(it)
            }
            cancelEacLoadState.observe(this@EIDAuthenticationFragment) {
                handleCancelEacLoadState(it)
            }
        }
    }

    /**
     * When hidePinView returns true, the whole flow is cancelled; otherwise the sheet is cleared
     * and the scan or settings screen is shown again. The method returns false in both branches.
     */
    fun backPressed(): Boolean {
        if (hidePinView()) {
            viewModel.onAuthenticationCancel()
        } else {
            binding.pinViewBottomSheet.clearView()
            showInfo()
        }
        return false
    }

    fun onPinChangeError(error: Throwable?) {
        viewModel.onPinChangeError(error)
    }

    /**
     * After a successful PIN change, the state view is refreshed and the sheet reopens for
     * BOK_VERIFY.
     */
    fun onPinChanged() {
        showInfo()
        binding.pinViewBottomSheet.showPinView(
            fragment = this,
            pinAction = PINAction.BOK_VERIFY,
            canBeCancelled = true
        )
    }

    /**
     * Passes the discovered tag to the view model; the fragment does nothing else with it.
     */
    fun initNfcCommunication(tag: Tag) {
        viewModel.initNfcCommunication(tag)
    }

    fun logActivityError(error: Throwable) {
        logError(error)
    }

    /**
     * Refreshes the scan or settings screen without hiding an open PIN sheet.
     */
    fun onSettingsChanged() {
        showInfo(false)
    }

    /**
     * Hands the stored starting parameters to the view model. The WebView is created later, in
     * handleSetupState, when setupState succeeds.
     */
    fun onInternetAvailable() {
        viewModel.setParameters(authenticationParameters = this.authenticationParameters)
    }

    /**
     * Returns nothing. It loads authenticationAddress in a WebView, and the parameters arrive
     * later through handleAuthenticationParametersReceived when the client sees the auth redirect.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun getAuthenticationParameters(authenticationAddress: String) {
        // A new WebView is made on every call, and the previous one is destroyed. Without a context,
        // none is created, and the calls below act on the previous WebView or do nothing.
        context?.let {
            webView?.destroy()
            webView = WebView(it)
        }

        // These run on the fresh WebView as well as on a reused one, so either starts without
        // history, cache or form data.
        webView?.clearHistory()
        webView?.clearCache(true)
        webView?.clearFormData()

        // CookieManager is shared by every WebView in the process, so this removes all their
        // cookies; flush writes the removal to storage, and null means no callback is wanted.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        // Installs a ServiceWorkerClient that overrides nothing, replacing any client set earlier.
        ServiceWorkerController.getInstance().setServiceWorkerClient(object : ServiceWorkerClient() {})

        // The callbacks are bound to this fragment's methods, and the client keeps them and the
        // view model for the lifetime of this WebView.
        webView?.webViewClient = CustomWebViewClient(
            initUrl = authenticationAddress,
            onAuthenticationParametersReceived = ::handleAuthenticationParametersReceived,
            onIdTokenReceived = ::handleIdTokenReceived,
            onAuthorizationCodeReceived = ::handleAuthorizationCodeReceived,
            onAuthenticationResultError = ::handleAuthenticationResultError,
            viewModel = viewModel
        )
        // Both settings are applied before loadUrl, so the first page load already has them.
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true

        // The fallback text is used both when userAgentString is null and when webView itself is
        // null, since the safe calls then yield null.
        val userAgent = if (webView?.settings?.userAgentString == null) {
            "unable to get version"
        } else {
            webView?.settings?.userAgentString
        }

        // For example, a user agent X is logged as "Chromium version: X".
        val formattedUserAgent = String.format("Chromium version: %s", userAgent)
        viewModel.logMessage(formattedUserAgent)

        // With a null webView, nothing is loaded and no error is raised here.
        webView?.loadUrl(authenticationAddress)
    }

    /**
     * Puts the throwable under the EXCEPTION key; any Throwable can be stored because Throwable
     * implements Serializable.
     */
    private fun getErrorResult(error: Throwable): Intent {
        val intent = Intent()
        val result = Bundle()
        result.putSerializable("EXCEPTION", error)
        intent.putExtras(result)

        return intent
    }

    /**
     * Loads refreshAddress in the existing WebView instead of returning it. The page's authresult
     * redirect then reaches CustomWebViewClient, which passes on the id token or the code.
     */
    private fun getResult(refreshAddress: String) {
        if (webView == null) {
            handleFatalError(Exception("Authentication error"))
            return
        }

        webView?.loadUrl(refreshAddress)
    }

    /**
     * Called by CustomWebViewClient when the auth redirect arrives.
     */
    internal fun handleAuthenticationParametersReceived(authenticationParameters: AuthenticationParameters) {
        viewModel.updateParameters(authenticationParameters)
    }

    /**
     * Branches on the result's own resultAction, not the view model's. NONE and any other unlisted
     * value fall into the empty branch, and nothing happens.
     */
    private fun handleAuthenticationResult(authenticationResult: AuthenticationResult) {
        when (authenticationResult.resultAction) {
            AuthenticationResultAction.SHOW_CODE -> {
                showAuthenticationVerificationCode(authenticationResult.verificationCode)
            }
            AuthenticationResultAction.RETURN_RESULT -> {
                getResult(authenticationResult.refreshAddress)
            }
            AuthenticationResultAction.RETURN_URL -> {
                returnRefreshAddress(authenticationResult.refreshAddress)
            }
            AuthenticationResultAction.OPEN_WEB -> {
                openWeb(authenticationResult.refreshAddress)
            }

            else -> {}
        }
    }

    internal fun handleAuthenticationResultError(error: Exception) {
        handleFatalError(error)
    }

    internal fun handleAuthorizationCodeReceived(authorizationCode: String) {
        viewModel.checkAuthorizationCode(authorizationCode)
    }

    /**
     * On success, each BOKState maps to the next screen. OK opens a fresh sheet, INVALID reopens
     * it with the state's counter, and NOT_ACTIVATED and BLOCKED take the fatal screens with a BOK
     * code. SUSPENDED shows the suspend screen without hiding the sheet first.
     */
    private fun handleBokLoadState(dataLoadState: DataLoadState<BOKState>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    BOKState.OK -> {
                        binding.pinViewBottomSheet.showPinView(
                            fragment = this,
                            pinAction = PINAction.BOK_VERIFY,
                            canBeCancelled = true
                        )
                    }
                    BOKState.INVALID -> {
                        // The counter carried by the INVALID state is passed as the code that the
                        // sheet displays.
                        binding.pinViewBottomSheet.showPinViewWithError(
                            fragment = this,
                            pinAction = PINAction.BOK_VERIFY,
                            code = dataLoadState.data.counter,
                            canBeCancelled = true
                        )
                    }
                    BOKState.NOT_ACTIVATED -> {
                        handlePINNotActivatedError(
                            PINNotActivatedException(
                                code = PINCode.BOK
                            )
                        )
                    }
                    BOKState.BLOCKED -> {
                        handlePINBlockedError(
                            PINBlockedException(
                                code = PINCode.BOK
                            )
                        )
                    }
                    BOKState.SUSPENDED -> {
                        handlePINSuspendedError(showPinView = false)
                    }
                }
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * Loading shows a dialog; success navigates back with no result intent, and errors go through
     * handleCancelError.
     */
    private fun handleCancelEacLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showLoadingDialog()
            }
            is DataLoadState.Success -> {
                handler.navigateBack()
            }
            is DataLoadState.Error -> {
                handleCancelError(dataLoadState.error)
            }
        }
    }

    /**
     * The blocked and not-activated cases are rebuilt with PINCode.BOK, so the code of the
     * incoming exception is not passed on; all other errors take the fatal path.
     */
    private fun handleCancelError(error: Throwable) {
        when (error) {
            is PINBlockedException -> handlePINBlockedError(
                PINBlockedException(
                    PINCode.BOK
                )
            )
            is PINNotActivatedException -> handlePINNotActivatedError(PINNotActivatedException(code = PINCode.BOK))
            else -> handleFatalError(error)
        }
    }

    /**
     * TagLostException returns to the scan or settings screen. The listed server, EAC, token,
     * security and SDK errors go through handleFatalError, and any other error shows a plain error
     * screen without a cancel option.
     */
    private fun handleError(error: Throwable) {
        when (error) {
            is TagLostException -> showInfo()
            is ServerException, is EacFailedException, is UsedTokenException, is SecurityException, is UnsupportedSDKVersionException -> {
                handleFatalError(error)
            }
            else -> showError(error)
        }
    }

    /**
     * Success carries the final AuthenticationResult, which handleAuthenticationResult turns into
     * a code screen, a WebView reload, a returned address or an open-web screen. Any error at this
     * step is fatal.
     */
    private fun handleExecuteAPDUsLoadState(dataLoadState: DataLoadState<AuthenticationResult>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                handleAuthenticationResult(dataLoadState.data)
            }
            is DataLoadState.Error -> {
                handleFatalError(dataLoadState.error)
            }
        }
    }

    /**
     * The screen shown depends on resultAction: OPEN_WEB gets an error with a cancel option; every
     * other action shows the error and returns it.
     */
    private fun handleFatalError(
        error: Throwable,
        messageResId: Int = sk.telvotec.core.R.string.auth_AuthenticationError
    ) {
        // Reads the view model's parameters, not the fragment's field. Any resultAction outside
        // the five listed shows nothing and does not navigate.
        when (viewModel.authenticationParameters.resultAction) {
            AuthenticationResultAction.SHOW_CODE,
            AuthenticationResultAction.RETURN_RESULT,
            AuthenticationResultAction.RETURN_URL,
            AuthenticationResultAction.NONE -> {
                showErrorAndNavigateBack(
                    error = error,
                    messageResId = messageResId
                )
            }
            AuthenticationResultAction.OPEN_WEB -> {
                showError(
                    error = error,
                    messageResId = messageResId,
                    showCancel = true
                )
            }
            else -> {}
        }
    }

    /**
     * Hides the sheet and replaces the state view with the GDPR layout, which stays until
     * showStateView hides it again.
     */
    private fun handleGDPRData(gdprData: GDPRData) {
        hidePinView()

        binding.stateView.visibility = View.GONE
        binding.layoutGdprContent.visibility = View.VISIBLE
        binding.formItemGdprProvider.setValue(gdprData.providerName)
        binding.formItemGdprProviderAddress.setValue(gdprData.providerAddress)
        binding.formItemGdprInfo.setValue(gdprData.providerInfo)

        // Each chat list and its title stay hidden when that list is empty or the context is null.
        // The required adapter is held only by its list, while the optional one goes into the
        // field so that the continue button can read selectedItems.
        if (gdprData.requiredChat.isNotEmpty()) {
            context?.let {
                binding.txtRequiredChatTitle.visibility = View.VISIBLE
                binding.listRequiredChat.visibility = View.VISIBLE

                val requiredChatAdapter = EIDAuthenticationChatAdapter(context = it, optional = false)
                binding.listRequiredChat.adapter = requiredChatAdapter
                requiredChatAdapter.setData(gdprData.requiredChat)
            }
        }

        if (gdprData.optionalChat.isNotEmpty()) {
            context?.let {
                binding.txtOptionalChatTitle.visibility = View.VISIBLE
                binding.listOptionalChat.visibility = View.VISIBLE

                optionalChatAdapter = EIDAuthenticationChatAdapter(context = it, optional = true)
                binding.listOptionalChat.adapter = optionalChatAdapter
                optionalChatAdapter?.setData(gdprData.optionalChat)
            }
        }
    }

    /**
     * Errors are ignored here, so a failed load leaves the current screen unchanged.
     */
    private fun handleGDPRDataLoadState(dataLoadState: DataLoadState<GDPRData>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                handleGDPRData(dataLoadState.data)
            }
            is DataLoadState.Error -> {
            }
        }
    }

    /**
     * Success shows the success screen, and the code is returned only when its listener fires.
     */
    private fun handleGetAuthorizationCodeLoadState(dataLoadState: DataLoadState<String>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                returnAuthorizationCode(dataLoadState.data)
            }
            is DataLoadState.Error -> {
                handleFatalError(dataLoadState.error)
            }
        }
    }

    /**
     * Success shows the success screen, and the token is returned only when its listener fires.
     */
    private fun handleGetIdTokenLoadState(dataLoadState: DataLoadState<String>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                returnIdToken(dataLoadState.data)
            }
            is DataLoadState.Error -> {
                handleFatalError(dataLoadState.error)
            }
        }
    }

    internal fun handleIdTokenReceived(idToken: String) {
        viewModel.checkToken(idToken)
    }

    /**
     * Shared by four init load states; Loading and Success leave the screen as it is.
     */
    private fun handleInitState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * OPEN_WEB uses the WithMessage string, the other listed actions use the plain one, and an
     * unlisted action shows nothing beyond the state view. Both branches go through
     * handleFatalError, which hides the sheet and shows the state view again.
     */
    private fun handlePINBlockedError(error: Throwable) {
        hidePinView()
        showStateView()
        when (viewModel.authenticationParameters.resultAction) {
            AuthenticationResultAction.SHOW_CODE,
            AuthenticationResultAction.RETURN_RESULT,
            AuthenticationResultAction.RETURN_URL,
            AuthenticationResultAction.NONE -> {
                handleFatalError(
                    error = error,
                    messageResId = sk.telvotec.core.R.string.pin_error_BokBlocked
                )
            }
            AuthenticationResultAction.OPEN_WEB -> {
                handleFatalError(
                    error = error,
                    messageResId = sk.telvotec.core.R.string.pin_error_BokBlockedWithMessage
                )
            }
            else -> {}
        }
    }

    /**
     * Success puts both the sheet and the state view into their loading display; errors go through
     * handleError.
     */
    private fun handlePINEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                binding.pinViewBottomSheet.showLoading()
                showLoading()
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * PINInvalidException shows its code in the open sheet, or reopens the sheet with it.
     * CANInvalidException does the same with code -1 for BOK_UNSUSPEND and adds the forgotten-PIN
     * button when the view model allows it. SecurityException shows the error and returns it, and
     * other errors show it without a cancel option.
     */
    private fun handlePINError(error: Throwable) {
        when (error) {
            is PINInvalidException -> {
                if (binding.pinViewBottomSheet.isPINViewOpen())
                    binding.pinViewBottomSheet.showError(code = error.code)
                else
                    binding.pinViewBottomSheet.showPinViewWithError(
                        fragment = this,
                        pinAction = PINAction.BOK_VERIFY,
                        code = error.code,
                        canBeCancelled = true
                    )
            }
            is CANInvalidException -> {
                if (binding.pinViewBottomSheet.isPINViewOpen())
                    binding.pinViewBottomSheet.showError(code = -1)
                else
                    binding.pinViewBottomSheet.showPinViewWithError(
                        fragment = this,
                        pinAction = PINAction.BOK_UNSUSPEND,
                        code = -1,
                        canBeCancelled = true,
                        showForgottenButton = viewModel.showForgottenPINButton()
                    )
            }
            is PINBlockedException -> {
                // Rebuilt with PINCode.BOK, so the code of the incoming exception is not used.
                handlePINBlockedError(PINBlockedException(code = PINCode.BOK))
            }
            is PINNotActivatedException -> {
                handlePINNotActivatedError(PINNotActivatedException(code = PINCode.BOK))
            }
            is TagLostException -> showInfo()
            is SecurityException -> showErrorAndNavigateBack(error)
            else -> showError(error)
        }
    }

    /**
     * Same pattern as handlePINBlockedError: OPEN_WEB gets the WithMessage text, and an unlisted
     * action shows only the state view.
     */
    private fun handlePINNotActivatedError(error: Throwable) {
        hidePinView()
        showStateView()
        when (viewModel.authenticationParameters.resultAction) {
            AuthenticationResultAction.SHOW_CODE,
            AuthenticationResultAction.RETURN_RESULT,
            AuthenticationResultAction.RETURN_URL,
            AuthenticationResultAction.NONE -> {
                handleFatalError(
                    error = error,
                    messageResId = sk.telvotec.core.R.string.pin_error_BokNotActivated
                )
            }
            AuthenticationResultAction.OPEN_WEB -> {
                handleFatalError(
                    error = error,
                    messageResId = sk.telvotec.core.R.string.pin_error_BokNotActivatedWithMessage
                )
            }
            else -> {}
        }
    }

    /**
     * When showPinView is true, the sheet is hidden first; the BOK state path passes false and
     * leaves the sheet as it is. The first action on the suspend screen reopens the sheet for
     * BOK_UNSUSPEND, and the second leaves without a result.
     */
    private fun handlePINSuspendedError(showPinView: Boolean = true) {
        if (showPinView) {
            hidePinView()
        }
        showStateView()

        binding.stateView.showSuspend(
            {
                binding.pinViewBottomSheet.showPinView(
                    fragment = this,
                    pinAction = PINAction.BOK_UNSUSPEND,
                    canBeCancelled = true,
                    showForgottenButton = viewModel.showForgottenPINButton()
                )
            },
            {
                handler.navigateBack()
            })
    }

    /**
     * Loading switches the state view to loading. On success, CAN moves to the suspend screen, BOK
     * advances the open sheet to BOK_UNSUSPEND with that type, and NONE only hides the sheet;
     * errors go through handlePINError.
     */
    private fun handlePerformPACELoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showLoading()
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    PINType.CAN -> {
                        handlePINSuspendedError()
                    }
                    PINType.BOK -> {
                        binding.pinViewBottomSheet.goNext(
                            nextPinAction = PINAction.BOK_UNSUSPEND,
                            pinType = dataLoadState.data
                        )
                    }
                    PINType.NONE -> {
                        hidePinView()
                    }
                    else -> {}
                }
            }
            is DataLoadState.Error -> {
                handlePINError(dataLoadState.error)
            }
        }
    }

    /**
     * Loading shows the scan or settings screen but keeps the sheet, and it leaves a forgotten-PIN
     * hint on screen. Success carries the address that getAuthenticationParameters loads.
     */
    private fun handleSetupState(dataLoadState: DataLoadState<String>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                if (binding.stateView.currentState != StateViewType.FORGOTTEN_PIN_HINT) {
                    showInfo(false)
                }
            }
            is DataLoadState.Success -> {
                showLoading(
                    message = getString(sk.telvotec.core.R.string.general_InitializationInProgress),
                    showAnimation = false
                )
                getAuthenticationParameters(dataLoadState.data)
            }
            is DataLoadState.Error -> {
                handleFatalError(dataLoadState.error)
            }
        }
    }

    /**
     * Only errors matter here, and they are fatal; Loading and Success change nothing.
     */
    private fun handleStartEacLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
            }
            is DataLoadState.Error -> {
                handleFatalError(dataLoadState.error)
            }
        }
    }

    /**
     * Returns whatever the sheet's hidePinView returns, and backPressed uses that value to choose
     * between cancelling and refreshing.
     */
    private fun hidePinView(): Boolean {
        return binding.pinViewBottomSheet.hidePinView()
    }

    /**
     * Writes a header, the time, the device brand and model, and the environment name. A null
     * environment appears as the text null through the string template.
     */
    private fun initLogger() {
        viewModel.clearLogs()
        viewModel.logMessage("--------------")
        viewModel.logMessage("Authentication")
        viewModel.logMessage("--------------")
        viewModel.logCurrentDatetime()
        viewModel.logMessage("EIDAuthenticationFragment: Device - ${Build.BRAND} ${Build.MODEL}")
        viewModel.logMessage("EIDAuthenticationFragment: Environment - ${EIDAuth.environment?.name}")
    }

    /**
     * Each logged error gets a timestamp and a marker line before the exception itself.
     */
    private fun logError(error: Throwable) {
        viewModel.apply {
            logCurrentDatetime()
            logMessage("EIDAuthenticationFragment: UI handler error")
            logMessage(error, "EIDAuthenticationFragment: UI handler exception")
        }
    }

    /**
     * Opens NFC settings only when showInfo did not show the scan screen. If NFC was turned on
     * meanwhile, showInfo shows the scan and returns true, so no settings open. While the
     * verification code is shown, showInfo returns false at once, so the settings do open.
     */
    private fun openNFCSettings() {
        if (!showInfo())
            handler.openNFCSettings()
    }

    /**
     * The success screen is shown first; the handler opens refreshAddress only when its listener
     * fires.
     */
    private fun openWeb(refreshAddress: String) {
        binding.stateView.showSuccessWithListener(
            message = getString(sk.telvotec.core.R.string.auth_AuthenticationSuccessful),
            listener = {
                handler.openWeb(refreshAddress)
            }
        )
    }

    /**
     * Follows the same rule as openNFCSettings, for Wi-Fi settings.
     */
    private fun openWifiSettings() {
        if (!showInfo())
            handler.openWifiSettings()
    }

    /**
     * SDK returns result
     */
    private fun returnAuthorizationCode(authorizationCode: String) {
        // The intent carries the code under AUTHORIZATION_CODE and is built only when the success
        // listener fires.
        binding.stateView.showSuccessWithListener(getString(sk.telvotec.core.R.string.auth_AuthenticationSuccessful)) {
            val intent = Intent()
            intent.putExtra("AUTHORIZATION_CODE", authorizationCode)
            handler.returnResult(intent)
        }
    }

    /**
     * SDK returns result
     */
    private fun returnIdToken(idToken: String) {
        // The intent carries the token under ID_TOKEN and is built only when the success listener
        // fires.
        binding.stateView.showSuccessWithListener(getString(sk.telvotec.core.R.string.auth_AuthenticationSuccessful)) {
            val intent = Intent()
            intent.putExtra("ID_TOKEN", idToken)
            handler.returnResult(intent)
        }
    }

    /**
     * The intent carries the address under REFRESH_ADDRESS and is built only when the success
     * listener fires.
     */
    private fun returnRefreshAddress(refreshAddress: String) {
        binding.stateView.showSuccessWithListener(message = getString(sk.telvotec.core.R.string.auth_AuthenticationSuccessful), listener = {
            val intent = Intent()
            intent.putExtra("REFRESH_ADDRESS", refreshAddress)
            handler.returnResult(intent)
        })
    }

    /**
     * Entered PINs go to the view model with their action and type. The system colours follow the
     * sheet: the primary colour with true when it expands, white with false when it hides. Help,
     * GDPR and forgotten-PIN taps switch to their screens, and closing the sheet returns to the
     * scan or settings screen.
     */
    private fun setPinView() {
        binding.pinViewBottomSheet.apply {
            setBehavior(binding.pinViewBottomSheet)
            setPinViewBottomSheetListener(object : PinViewBottomSheet.PinViewBottomSheetListener {
                override fun onPinEntered(
                    pinAction: PINAction,
                    pinType: PINType,
                    securePin: SecureString
                ) {
                    // The SecureString goes straight to the view model, and the fragment keeps no
                    // reference to it.
                    viewModel.onPINEntered(pinAction, pinType, securePin)
                }

                override fun onPinViewHidden(pinAction: PINAction) {
                    // The colour change is skipped when the fragment has no context.
                    this@EIDAuthenticationFragment.context?.let {
                        this@EIDAuthenticationFragment.handler.changeSystemColors(
                            ContextCompat.getColor(it, sk.telvotec.base.R.color.white),
                            false
                        )
                    }
                }

                override fun onPinHelp(pinAction: PINAction, pinType: PINType) {
                    showCANInfo()
                }

                override fun onPinGDPR(pinAction: PINAction, pinType: PINType) {
                    viewModel.showGDPRData()
                }

                override fun onPinForgotten(pinAction: PINAction, pinType: PINType) {
                    showForgottenPINInfo()
                }

                override fun onPinViewClosed(pinAction: PINAction) {
                    showInfo()
                }

                override fun onPinViewExpanded(pinAction: PINAction) {
                    this@EIDAuthenticationFragment.context?.let {
                        this@EIDAuthenticationFragment.handler.changeSystemColors(
                            ContextCompat.getColor(it, sk.telvotec.base.R.color.eidColorPrimary),
                            true
                        )
                    }
                }
            })
        }
    }

    /**
     * The shadow shows while the GDPR layout is visible and scrolled away from the top, and it
     * hides at the top whatever the layout's visibility. With no binding, no listener is added.
     */
    private fun setScrollListener() {
        _binding?.apply {
            val scrollChangeListener = ViewTreeObserver.OnScrollChangedListener {
                if (layoutGdprContent.scrollY == 0) {
                    setShadowVisible(false)
                } else if (layoutGdprContent.visibility == View.VISIBLE) {
                    setShadowVisible(true)
                }
            }
            layoutGdprContent.viewTreeObserver.removeOnScrollChangedListener(
                scrollChangeListener
            )
            layoutGdprContent.viewTreeObserver.addOnScrollChangedListener(scrollChangeListener)
        }
    }

    /**
     * Only switches between VISIBLE and GONE; an INVISIBLE shadow is left as it is in both
     * directions.
     */
    private fun setShadowVisible(visible: Boolean) {
        _binding?.apply {
            val visibility = toolbarShadow.visibility

            if (visible) {
                if (visibility == View.GONE) {
                    toolbarShadow.visibility = View.VISIBLE
                }
            } else {
                if (visibility == View.VISIBLE) {
                    toolbarShadow.visibility = View.GONE
                }
            }
        }
    }

    /**
     * While layoutContent is visible, showInfo returns at once, so the code stays on screen
     * through later settings or network callbacks.
     */
    private fun showAuthenticationVerificationCode(verificationCode: String) {
        binding.stateView.visibility = View.GONE
        binding.layoutContent.visibility = View.VISIBLE
        binding.txtCode.text = verificationCode
    }

    /**
     * The first action on the hint reopens the sheet for BOK_UNSUSPEND, with the forgotten-PIN
     * button when the view model allows it; the second cancels the flow.
     */
    private fun showCANInfo() {
        hidePinView()
        showStateView()

        binding.stateView.showCANHint(
            {
                binding.pinViewBottomSheet.showPinView(
                    this,
                    PINAction.BOK_UNSUSPEND,
                    true,
                    viewModel.showForgottenPINButton()
                )
            },
            {
                viewModel.onAuthenticationCancel()
            })
    }

    /**
     * Internet is checked before NFC, so with neither available only the Wi-Fi screen appears.
     * With both available, the state view is left unchanged.
     */
    private fun showConnectionInfo() {
        if (DeviceUtils.isInternetAvailable(context)) {
            if (!DeviceUtils.isNfcAvailable(context)) {
                binding.stateView.showNFCSettings(
                    { openNFCSettings() },
                    { handler.navigateBack() })
            }
        } else {
            binding.stateView.showWifiSettings(
                { openWifiSettings() },
                { handler.navigateBack() })
        }
    }

    /**
     * Logs the error, hides the sheet and shows an error in the state view; its listener returns
     * the error in the result intent. showCancel is true only on the OPEN_WEB fatal path.
     */
    private fun showError(
        error: Throwable,
        messageResId: Int = sk.telvotec.core.R.string.auth_AuthenticationError,
        showCancel: Boolean = false
    ) {
        logError(error)
        hidePinView()
        showStateView()
        binding.stateView.showError(
            message = getString(messageResId),
            showCancel = showCancel,
            listener = {
                val errorResult = getErrorResult(error)
                handler.navigateBack(errorResult)
            })
    }

    /**
     * Takes the same steps as showError, but uses showErrorWithListener and has no cancel option.
     */
    private fun showErrorAndNavigateBack(
        error: Throwable,
        messageResId: Int = sk.telvotec.core.R.string.auth_AuthenticationError
    ) {
        logError(error)
        hidePinView()
        showStateView()
        binding.stateView.showErrorWithListener(
            message = getString(messageResId),
            listener = {
                val errorResult = getErrorResult(error)
                handler.navigateBack(errorResult)
            })
    }

    /**
     * The first action opens the new PIN screen, the second reopens the sheet for BOK_VERIFY, and
     * the third cancels the flow; the string is the label for continuing.
     */
    private fun showForgottenPINInfo() {
        hidePinView()
        showStateView()

        binding.stateView.showForgottenPINHint(
            {
                // The new PIN screen opens only when the PUK state is OK and receives the view
                // model's tag; any other state shows the PUK dialog instead.
                if (viewModel.bokStateResult.pukState == BOKState.OK) {
                    handler.openNewPinScreen(
                        NewPinParameters(viewModel.tag)
                    )
                } else {
                    showPUKError(viewModel.bokStateResult.pukState)
                }
            },
            {
                binding.pinViewBottomSheet.showPinView(
                    this,
                    PINAction.BOK_VERIFY,
                    true
                )
            },
            {
                viewModel.onAuthenticationCancel()
            },
            getString(sk.telvotec.core.R.string.auth_data_ContinueAuthentication)
        )
    }

    /**
     * Returns true only when internet and NFC are both available and the scan screen was shown.
     * While the verification-code layout is visible, it returns false without hiding the sheet or
     * changing the screen.
     */
    private fun showInfo(hidePin: Boolean = true): Boolean {
        var scanEnabled = false

        if (binding.layoutContent.visibility == View.VISIBLE) {
            return scanEnabled
        } else if (hidePin) {
            hidePinView()
        }
        showStateView()

        if (DeviceUtils.isInternetAvailable(context)) {
            if (DeviceUtils.isNfcAvailable(context)) {
                binding.stateView.showScan()
                scanEnabled = true
            } else {
                binding.stateView.showNFCSettings(
                    { openNFCSettings() },
                    { handler.navigateBack() })
            }
        } else {
            binding.stateView.showWifiSettings(
                { openWifiSettings() },
                { handler.navigateBack() })
        }

        return scanEnabled
    }

    /**
     * The dialog is attached to the child fragment manager and has a single OK button.
     */
    private fun showInfoDialog(title: String, message: String) {
        DialogUtils.showMessageDialog(
            title,
            message,
            getString(sk.telvotec.core.R.string.general_Ok),
            childFragmentManager
        )
    }

    /**
     * Defaults to the communication message with animation; setup passes the initialization
     * message without animation.
     */
    private fun showLoading(
        message: String = getString(sk.telvotec.core.R.string.general_CommunicationInProgress),
        showAnimation: Boolean = true
    ) {
        showStateView()
        binding.stateView.showLoading(message, showAnimation)
    }

    private fun showLoadingDialog() {
        DialogUtils.showLoadingDialog(childFragmentManager)
    }

    /**
     * Only SUSPENDED, NOT_ACTIVATED and BLOCKED produce a title, formatted as the PUK label
     * followed by the state in parentheses. OK and any other state show no dialog.
     */
    private fun showPUKError(pukState: BOKState) {
        val pukString: String? = when (pukState) {
            BOKState.SUSPENDED -> {
                String.format(
                    "%s (%s)",
                    getString(sk.telvotec.core.R.string.pinmanagement_Puk),
                    getString(sk.telvotec.core.R.string.pinmanagement_state_Suspended)
                )
            }
            BOKState.NOT_ACTIVATED -> {
                String.format(
                    "%s (%s)",
                    getString(sk.telvotec.core.R.string.pinmanagement_Puk),
                    getString(sk.telvotec.core.R.string.pinmanagement_state_Inactive)
                )
            }
            BOKState.BLOCKED -> {
                String.format(
                    "%s (%s)",
                    getString(sk.telvotec.core.R.string.pinmanagement_Puk),
                    getString(sk.telvotec.core.R.string.pinmanagement_state_Blocked)
                )
            }
            else -> null
        }

        pukString?.let {
            showInfoDialog(
                it,
                getString(sk.telvotec.core.R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
            )
        }
    }

    /**
     * Also hides the toolbar shadow. The error, loading, hint and scan screens call this before
     * changing the state view.
     */
    private fun showStateView() {
        binding.apply {
            toolbarShadow.visibility = View.GONE
            layoutGdprContent.visibility = View.GONE
            layoutContent.visibility = View.GONE
            stateView.visibility = View.VISIBLE
        }
    }

    /**
     * Intercepts navigations that use the current environment's custom scheme and turns auth and
     * authresult redirects into fragment callbacks. It also reports load errors until the auth
     * redirect arrives. Its three flags are never reset, but getAuthenticationParameters creates a
     * new client for each WebView.
     */
    private class CustomWebViewClient(
        private val initUrl: String,
        private val onAuthenticationParametersReceived: (AuthenticationParameters) -> Unit,
        private val onIdTokenReceived: (token: String) -> Unit,
        private val onAuthorizationCodeReceived: (code: String) -> Unit,
        private val onAuthenticationResultError: (error: Exception) -> Unit,
        private val viewModel: EIDAuthenticationViewModel
    ) :
        WebViewClient() {
        /**
         * Set on the auth redirect; after that, onReceivedError stops reporting general load
         * errors.
         */
        private var tcTokenUrlReceived = false
        /**
         * Set in onReceivedError. onPageFinished reports a failure only when this flag and the
         * fallback flag are both set.
         */
        private var eacInitUrlError = false
        private var eacInitFallbackUrlError = false

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            request?.let {
                // query and fragment may carry tokens or codes, so they are left out of the log
                val loggedUrl = it.url.toString().substringBefore('?').substringBefore('#')
                viewModel.logMessage(String.format("Redirect: %s", loggedUrl))
            }

            // The host is lowercased, so the auth and authresult checks ignore case; the scheme is
            // compared exactly.
            val urlScheme = request?.url?.scheme
            val urlHost = request?.url?.host?.lowercase()

            // A null environment, or a scheme other than the current environment's, leaves the
            // navigation to WebViewClient's default handling. For example, in MINV_TEST a redirect
            // with scheme sk.minv.eid falls through.
            when (EIDAuth.environment) {
                null -> {
                    return super.shouldOverrideUrlLoading(view, request)
                }
                Environment.MINV_PROD -> {
                    if (urlScheme != "sk.minv.eid") {
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }
                Environment.MINV_TEST -> {
                    if (urlScheme != "sk.minv.eid-test") {
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }
                Environment.PLAUT_DEV, Environment.PLAUT_TEST -> {
                    if (urlScheme != "sk.vendor.eid") {
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }

            when {
                // Getting here means the scheme matched, which also means request is non-null:
                // with a null request the scheme is null and the checks above have already
                // returned. The !! calls below rely on this.
                urlHost == "auth" -> {
                    tcTokenUrlReceived = true

                    val authenticationParameters = AuthIntentParser.getAuthenticationParametersFromDeepLink(request!!.url, false)
                    this.onAuthenticationParametersReceived(authenticationParameters)
                }
                urlHost == "authresult" -> {
                    val parameters = AuthIntentParser.getDeeplinkParameters(request!!.url)

                    // Only the exact text true counts as success; a missing parameter bundle or
                    // any other value reports a ServerException.
                    if (parameters?.getString("success") == "true") {
                        // The id_token= prefix is removed from the fragment, so id_token=abc
                        // yields abc, and any other text in the fragment is passed on unchanged.
                        // The token and code callbacks both fire when both are present.
                        request.url?.fragment?.replace("id_token=", "")?.let {
                            this.onIdTokenReceived(it)
                        }
                        parameters?.getString("code")?.let {
                            this.onAuthorizationCodeReceived(it)
                        }
                    } else {
                        this.onAuthenticationResultError(ServerException("Authentication error"))
                    }
                }
            }

            // Every URL with the matching scheme is consumed, including hosts other than auth and
            // authresult, which are dropped without being loaded.
            return true
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)

            // A null request yields the text null through Kotlin's toString on a nullable value,
            // and that text passes all of the exclusions below.
            val urlString = request?.url.toString()

            // check for eid ui url error false-positive
            if (!tcTokenUrlReceived
                && urlString != "https://eidas.minv.sk/favicon.ico"
                && urlString != "eid://auth/logo"
                && urlString != "http://localhost:15480/logo"
                && urlString != "https://www.vendor.example/"
                && !urlString.contains("client?eacInitUrl")
                && !urlString.contains("client/?eacInitUrl")
            ) {
                // Reached only before the auth deep link arrived, and only for URLs outside the
                // listed ones. Errors on the primary and fallback EAC init URLs are only recorded
                // below; they are not reported here.
                val text = error?.description ?: "Authentication error"
                this.onAuthenticationResultError(
                    ServerException(
                        String.format(
                            "%s URL: %s",
                            text.toString(),
                            urlString
                        )
                    )
                )
            }

            // Set whether or not tcTokenUrlReceived is set, and whether or not an error was
            // reported above.
            if (urlString.contains("client?eacInitUrl")) {
                eacInitUrlError = true
            }

            if (urlString.contains("client/?eacInitUrl")) {
                eacInitFallbackUrlError = true
            }
        }

        // Reports an error when the initial URL itself finishes loading or when both EAC init URLs failed
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            when {
                // initUrl is compared by exact string equality, so a URL that differs in any
                // character does not match.
                url == initUrl -> {
                    this.onAuthenticationResultError(ServerException("Web Login Service - Unsupported Request"))
                }
                // Checked on every finished page, so once both flags are set, each later page
                // finish reports the error again.
                eacInitUrlError && eacInitFallbackUrlError -> {
                    this.onAuthenticationResultError(ServerException("Unable to initialize authentication - Eac init url not received"))
                }
            }
        }
    }
}

/*
 * Runs the screen that reads certificates from an eID card over NFC and shows them or hands them
 * back to the caller. It observes the view model's load states for NFC setup, card profile, BOK
 * state, PIN entry, PACE and certificate loading, and switches between a state view, a content
 * layout with one button per certificate, and a PIN bottom sheet. Errors go through handleError or
 * handlePINError, which pick a message and choose whether the user stays on the screen or is
 * returned with the exception. certificatesParameters must be set, as newInstance does, before
 * onViewModelReady and the handlers read it.
 */
package sk.telvotec.sign.ui.certificates

import android.content.Intent
import android.nfc.Tag
import android.nfc.TagLostException
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DeviceUtils
import sk.telvotec.base.utils.common.DialogUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.core.data.interactors.params.CertificateType
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.result.CertificatesResult
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.ui.pinView.PinViewBottomSheet
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.eidexceptions.CertificateNotFoundException
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINCode
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.data.CertificatesParameters
import sk.telvotec.sign.data.CertificatesViewType
import sk.telvotec.sign.databinding.FragmentEidCertificatesBinding
import sk.telvotec.sign.di.koinComponent.CertificatesKoinComponent

/**
 * Fragment for loading and displaying certificates.
 */
class EIDCertificatesFragment() : BaseFragment<FragmentEidCertificatesBinding, EIDCertificatesHandler>(),
    CertificatesKoinComponent {

    // viewModel
    val viewModel: EIDCertificatesViewModel by viewModel()
    // certificates parameters
    var certificatesParameters: CertificatesParameters by notNullParameter()

    // BaseFragment

    override fun onViewModelReady() {
        // init log
        initLogger()
        // set parameters
        viewModel.certificateType = certificatesParameters.certificateType
    }

    /**
     * The PIN sheet listener is set up before showInfo. showInfo then shows either the scan prompt
     * or the NFC settings prompt, depending on whether NFC is available.
     */
    override fun onViewReady() {
        // set title
        binding.toolbar.txtToolbarTitle.text = getString(R.string.certificate_Certificates)
        // add listener to back button
        binding.toolbar.btnMenuBack.setOnClickListener {
            // The toolbar back button goes straight to the handler. It skips backPressed, so an
            // open PIN sheet is not closed first.
            handler.navigateBack()
        }

        // set pin view
        setPinView()

        // show text
        showInfo()
    }

    /**
     * The view is inflated without attaching it to container; the fragment machinery adds it to
     * the parent itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentEidCertificatesBinding {
        return FragmentEidCertificatesBinding.inflate(inflater, container, false)
    }

    /**
     * Every observer uses the fragment as lifecycle owner. NFC setup and card profile share
     * handleInitState, which reacts only to errors, so success in those steps changes nothing
     * here.
     */
    override fun subscribeToData() {
        viewModel.nfcInitState.observe(this) { dataLoadState ->
            handleInitState(dataLoadState)
        }
        viewModel.cardProfileLoadState.observe(this) { dataLoadState ->
            handleInitState(dataLoadState)
        }
        viewModel.getBokStateLoadState.observe(this) { dataLoadState ->
            handleBokStateLoadState(dataLoadState)
        }
        viewModel.pinEnteredLoadState.observe(this) { dataLoadState ->
            handleBokEnteredLoadState(dataLoadState)
        }
        viewModel.performPACELoadState.observe(this) { dataLoadState ->
            handlePerformPACELoadState(dataLoadState)
        }
        viewModel.certificatesLoadState.observe(this) { dataLoadState ->
            handleCertificatesLoadState(dataLoadState)
        }
    }

    // handle

    fun handleBokStateLoadState(dataLoadState: DataLoadState<BOKState>) {
        // The BOK state picks the next prompt. OK opens BOK verification. INVALID reopens it with
        // an error. SUSPENDED shows the suspend screen without hiding the sheet. NOT_ACTIVATED and
        // BLOCKED end the flow with an error. Loading is ignored.
        when (dataLoadState) {
            // resolve BOK State
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    BOKState.OK -> binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_VERIFY)
                    // The error code passed to the sheet is the counter carried by the returned
                    // BOKState value.
                    BOKState.INVALID -> binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.BOK_VERIFY,
                        dataLoadState.data.counter
                    )
                    BOKState.SUSPENDED -> handlePINSuspendedError(false)
                    BOKState.NOT_ACTIVATED -> handlePINNotActivatedError(
                        PINNotActivatedException(
                            PINCode.BOK
                        )
                    )
                    BOKState.BLOCKED -> handlePINBlockedError(
                        PINBlockedException(
                            PINCode.BOK
                        )
                    )
                    else -> {}
                }
            }
            is DataLoadState.Loading -> {

            }
            // handle errors
            is DataLoadState.Error -> {
                // handle PIN error
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * Success only puts the PIN sheet into its loading state. Errors here go to handleError rather
     * than handlePINError, so they are routed only by tag loss, missing certificate or the generic
     * path.
     */
    fun handleBokEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            // resolve BOK Entered
            is DataLoadState.Success -> {
                // show loading on pin view
                showPinViewLoading()
            }
            // show loading
            is DataLoadState.Loading -> {
                // show loading
                showLoading()
            }
            // handle errors
            is DataLoadState.Error -> {
                // handle PIN error
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * The PACE result says which secret the card needs next. CAN shows the suspend screen and
     * hides the sheet. BOK moves the sheet on to the BOK_UNSUSPEND step. NONE simply hides the
     * sheet. This is the only observer whose errors go through handlePINError.
     */
    fun handlePerformPACELoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            // resolve PIN type
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    PINType.CAN -> handlePINSuspendedError()
                    PINType.BOK -> binding.pinViewBottomSheet.goNext(PINAction.BOK_UNSUSPEND, dataLoadState.data)
                    PINType.NONE -> hidePinView()
                    else -> {}
                }
            }
            // show loading
            is DataLoadState.Loading -> {
                // show loading
                showLoading()
            }
            // handle errors
            is DataLoadState.Error -> {
                // handle PIN error
                handlePINError(dataLoadState.error)
            }
        }
    }

    /**
     * On success the viewType decides the outcome: VIEW lists the certificate buttons, and
     * RETURN_RESULT shows a success screen that hands the result back.
     */
    fun handleCertificatesLoadState(dataLoadState: DataLoadState<CertificatesResult>) {
        when (dataLoadState) {
            // resolve certificates
            is DataLoadState.Success -> {
                when (certificatesParameters.viewType) {
                    CertificatesViewType.VIEW -> {
                        // show data
                        showData(dataLoadState.data)
                    }
                    CertificatesViewType.RETURN_RESULT -> {
                        // return result
                        returnData(dataLoadState.data)
                    }
                    else -> {

                    }
                }
            }
            // show loading
            is DataLoadState.Loading -> {
                showLoading()
            }
            // handle errors
            is DataLoadState.Error -> {
                // handle errors
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * Success and Loading are deliberately no-ops; only errors leave a visible trace of these
     * setup steps.
     */
    fun handleInitState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Success -> {}
            is DataLoadState.Loading -> {

            }
            // handle errors
            is DataLoadState.Error -> {
                // handle errors
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * An invalid PIN shows its code in place when the sheet is open. Otherwise the sheet reopens
     * in BOK_VERIFY mode already showing the error. An invalid CAN uses -1 as the code and reopens
     * in BOK_UNSUSPEND mode, with the forgotten-PIN button shown as the view model decides. A lost
     * tag returns to the scan prompt.
     */
    fun handlePINError(error: Throwable) {
        when (error) {
            // resolve PIN error
            is PINInvalidException -> {
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    // show error info
                    binding.pinViewBottomSheet.showError(error.code)
                } else {
                    // show error info with pin view
                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.BOK_VERIFY,
                        error.code
                    )
                }
            }
            // resolve CAN error
            is CANInvalidException -> {
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    // show error info
                    binding.pinViewBottomSheet.showError(-1)
                } else {
                    // show error info with pin view
                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.BOK_UNSUSPEND,
                        -1,
                        false,
                        viewModel.showForgottenPINButton()
                    )
                }
            }
            // resolve PIN error
            is PINSuspendedException -> handlePINSuspendedError()
            // resolve PIN error
            is PINBlockedException -> handlePINBlockedError(error)
            // resolve PIN error
            is PINNotActivatedException -> handlePINNotActivatedError(error)
            // resolve Tag Lost Exception
            is TagLostException -> showInfo()
            // handle errors
            else -> handleGenericError(error)
        }
    }

    /**
     * Both view types end with showErrorAndReturn, so a blocked BOK closes the flow even in VIEW
     * mode. Any other viewType does nothing.
     */
    fun handlePINBlockedError(error: Throwable) {
        when (certificatesParameters.viewType) {
            // resolve error
            CertificatesViewType.VIEW, CertificatesViewType.RETURN_RESULT -> showErrorAndReturn(
                error,
                R.string.pin_error_BokBlocked
            )
            else -> {}
        }
    }

    /**
     * Same routing as handlePINBlockedError, with the not-activated message.
     */
    fun handlePINNotActivatedError(error: Throwable) {
        when (certificatesParameters.viewType) {
            // resolve error
            CertificatesViewType.VIEW, CertificatesViewType.RETURN_RESULT -> showErrorAndReturn(
                error,
                R.string.pin_error_BokNotActivated
            )
            else -> {}
        }
    }

    /**
     * hide defaults to true. The BOK state path passes false because no sheet is open at that
     * point. The first action of the suspend screen reopens the sheet for BOK_UNSUSPEND; the
     * second leaves the screen.
     */
    fun handlePINSuspendedError(hide: Boolean = true) {
        // hide pin view
        if (hide) {
            hidePinView()
        }
        binding.layoutContent.visibility = View.GONE
        binding.stateView.visibility = View.VISIBLE
        binding.stateView.showSuspend(
            {
                binding.pinViewBottomSheet.showPinView(
                    this,
                    PINAction.BOK_UNSUSPEND,
                    false,
                    viewModel.showForgottenPINButton()
                )
            },
            {
                handler.navigateBack()
            }
        )
    }

    /**
     * This goes through showError rather than showErrorAndReturn, so in VIEW mode the user stays
     * on the screen. In RETURN_RESULT mode the plural message is chosen when certificateType is
     * ALL, for example, and the singular one otherwise.
     */
    fun handleCertificateNotFoundError(error: Throwable) {
        when (certificatesParameters.viewType) {
            // resolve error
            CertificatesViewType.VIEW -> showError(
                error,
                R.string.certificate_error_NotFound
            )
            CertificatesViewType.RETURN_RESULT -> showError(
                error,
                if (certificatesParameters.certificateType == CertificateType.ALL) {
                    R.string.certificates_error_Load
                } else {
                    R.string.certificate_error_Load
                }
            )
            else -> {}
        }
    }

    /**
     * The when is used as an expression with no else, so its two branches cover every viewType
     * value. A SecurityException bypasses messageResId: it always returns to the caller with the
     * plain load message, even in VIEW mode.
     */
    fun handleGenericError(error: Throwable) {
        // resolve error message
        val messageResId = when (certificatesParameters.viewType) {
            CertificatesViewType.VIEW -> if (certificatesParameters.certificateType == CertificateType.ALL) {
                R.string.certificates_error_LoadWithMessage
            } else {
                R.string.certificate_error_LoadWithMessage
            }
            CertificatesViewType.RETURN_RESULT -> if (certificatesParameters.certificateType == CertificateType.ALL) {
                R.string.certificates_error_Load
            } else {
                R.string.certificate_error_Load
            }
        }
        if (error is SecurityException) {
            showErrorAndReturn(
                error,
                if (certificatesParameters.certificateType == CertificateType.ALL) {
                    R.string.certificates_error_Load
                } else {
                    R.string.certificate_error_Load
                }
            )
        } else {
            showError(error, messageResId)
        }
    }

    /**
     * Routes errors without PIN-specific cases. A lost tag simply goes back to the scan prompt.
     */
    fun handleError(error: Throwable) {
        when (error) {
            is TagLostException -> showInfo()
            is CertificateNotFoundException -> handleCertificateNotFoundError(error)
            else -> handleGenericError(error)
        }
    }

    // show

    fun showData(certificatesResult: CertificatesResult) {
        // hide pin view
        hidePinView()
        // show content
        binding.stateView.visibility = View.GONE
        // Each of the three slots shows or hides its own button. A null certificate hides its
        // button, so a button from an earlier result does not linger.
        binding.layoutContent.visibility = View.VISIBLE
        // show QES
        if (certificatesResult.certificateQES != null) {
            certificatesResult.certificateQES?.let { showQESCertificateData(it) }
        } else {
            hideQESCertificateData()
        }
        // show ES
        if (certificatesResult.certificateES != null) {
            certificatesResult.certificateES?.let { showESCertificateData(it) }
        } else {
            hideESCertificateData()
        }
        // show ENC
        if (certificatesResult.certificateENC != null) {
            certificatesResult.certificateENC?.let { showEncryptionCertificateData(it) }
        } else {
            hideEncryptionCertificateData()
        }
    }

    /**
     * The result intent is built only when the user acts on the success screen. Until then nothing
     * is returned.
     */
    fun returnData(certificatesResult: CertificatesResult) {
        // show state view
        binding.layoutContent.visibility = View.GONE
        binding.stateView.visibility = View.VISIBLE
        // set success text
        val text = getString(
            if (certificatesParameters.certificateType == CertificateType.ALL) {
                R.string.certificates_success_Load
            } else {
                R.string.certificate_success_Load
            }
        )
        // hide pin view
        hidePinView()
        // show success
        binding.stateView.showSuccessWithListener(text) {
            // return result
            val intent = Intent()
            // The caller receives certificatesJson under the "CERTIFICATES" key, not the
            // Certificate objects.
            intent.putExtra("CERTIFICATES", certificatesResult.certificatesJson)
            handler.returnResult(intent)
        }
    }

    /**
     * Each call replaces the button's listener, so the click always opens the certificate from the
     * latest result.
     */
    fun showESCertificateData(certificate: Certificate) {
        // show layout
        binding.btnEs.visibility = View.VISIBLE
        // set click listener
        binding.btnEs.setOnClickListener {
            handler.showCertificateDetail(certificate)
        }
    }

    fun showEncryptionCertificateData(certificate: Certificate) {
        // show layout
        binding.btnEnc.visibility = View.VISIBLE
        // set click listener
        binding.btnEnc.setOnClickListener {
            handler.showCertificateDetail(certificate)
        }
    }

    fun showQESCertificateData(certificate: Certificate) {
        // show layout
        binding.btnQes.visibility = View.VISIBLE
        // set click listener
        binding.btnQes.setOnClickListener {
            handler.showCertificateDetail(certificate)
        }
    }

    fun hideESCertificateData() {
        // hide layout
        binding.btnEs.visibility = View.GONE
    }

    fun hideEncryptionCertificateData() {
        // hide layout
        binding.btnEnc.visibility = View.GONE
    }

    fun hideQESCertificateData() {
        // hide layout
        binding.btnQes.visibility = View.GONE
    }

    /**
     * Only SUSPENDED, NOT_ACTIVATED and BLOCKED produce a dialog; any other state returns without
     * showing anything. The title is the PUK label followed by the state in parentheses, for
     * example "<PUK> (<Blocked>)".
     */
    fun showPUKError(pukState: BOKState) {
        val errorText = when (pukState) {
            BOKState.SUSPENDED -> String.format(
                "%s (%s)",
                getString(R.string.pinmanagement_Puk),
                getString(R.string.pinmanagement_state_Suspended)
            )
            BOKState.NOT_ACTIVATED -> String.format(
                "%s (%s)",
                getString(R.string.pinmanagement_Puk),
                getString(R.string.pinmanagement_state_Inactive)
            )
            BOKState.BLOCKED -> String.format(
                "%s (%s)",
                getString(R.string.pinmanagement_Puk),
                getString(R.string.pinmanagement_state_Blocked)
            )
            else -> return
        }
        // info
        showInfoDialog(
            errorText,
            getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
        )
    }

    /**
     * The hint's first action reopens the sheet in BOK_UNSUSPEND mode; the second leaves the
     * screen.
     */
    fun showCANInfo() {
        // hide pin view
        hidePinView()
        // show hint
        binding.stateView.showCANHint(
            {
                // show pin view
                binding.pinViewBottomSheet.showPinView(
                    this,
                    PINAction.BOK_UNSUSPEND,
                    false,
                    viewModel.showForgottenPINButton()
                )
            },
            {
                handler.navigateBack()
            }
        )
    }

    /**
     * The hint has three actions: set a new PIN, continue loading with BOK verification, or go
     * back.
     */
    fun showForgottenPINInfo() {
        // hide pin view
        hidePinView()
        // set text
        val text = getString(R.string.certificates_forgottenPassword_ContinueLoading)
        // info
        binding.stateView.showForgottenPINHint(
            {
                // The PUK state is read when the user taps, not when the hint opens. The new-PIN
                // screen gets the view model's tag, and any state other than OK shows the PUK
                // dialog instead.
                if (viewModel.bokStateResult.pukState == BOKState.OK) {
                    handler.openNewPinScreen(NewPinParameters(viewModel.tag))
                } else {
                    // show info
                    showPUKError(viewModel.bokStateResult.pukState)
                }
            },
            {
                // continue loading
                binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_VERIFY)
            },
            {
                handler.navigateBack()
            },
            text
        )
    }

    /**
     * When the content is visible, the method returns false early, so a loaded list is not
     * replaced by the scan prompt after the sheet closes or a tag is lost. It returns true only
     * when NFC is available and the scan prompt is shown.
     */
    fun showInfo(): Boolean {
        // if content is visible
        if (binding.layoutContent.visibility == View.VISIBLE) return false
        // hide content
        binding.layoutContent.visibility = View.GONE
        // show state view
        binding.stateView.visibility = View.VISIBLE
        // hide pin view
        hidePinView()
        // Without NFC, the state view offers two actions, to open NFC settings or to go back, and
        // the method returns false.
        return if (DeviceUtils.isNfcAvailable(context)) {
            // show scan info
            binding.stateView.showScan()
            true
        } else {
            binding.stateView.showNFCSettings(
                {
                    openNFCSettings()
                },
                {
                    navigateBack()
                }
            )
            false
        }
    }

    /**
     * The PIN sheet is left untouched, so during PIN processing it stays above the communication
     * message.
     */
    fun showLoading() {
        // hide content
        binding.layoutContent.visibility = View.GONE
        // show state view
        binding.stateView.visibility = View.VISIBLE
        // set text
        val text = getString(R.string.general_CommunicationInProgress)
        // show loading
        binding.stateView.showLoading(text)
    }

    /**
     * The error is logged before anything changes on screen. In VIEW mode only the message is
     * shown. In RETURN_RESULT mode the handler waits for the user, then navigates back with the
     * exception under the "EXCEPTION" key.
     */
    fun showError(error: Throwable, @StringRes stringRes: Int) {
        // log error
        logError(error)
        // hide pin view
        hidePinView()
        // hide content
        binding.layoutContent.visibility = View.GONE
        // show state view
        binding.stateView.visibility = View.VISIBLE
        // show error
        when (certificatesParameters.viewType) {
            CertificatesViewType.VIEW -> {
                // only show error
                binding.stateView.showError(getString(stringRes))
            }
            CertificatesViewType.RETURN_RESULT -> {
                // show error and return
                binding.stateView.showErrorWithListener(getString(stringRes)) {
                    // set result
                    val intent = Intent().apply {
                        val bundle = Bundle()
                        // Throwable implements Serializable, so any error can be stored as this
                        // extra.
                        bundle.putSerializable("EXCEPTION", error)
                        this.putExtras(bundle)
                    }
                    handler.navigateBack(intent)
                }
            }
            else -> {}
        }
    }

    /**
     * Same as the RETURN_RESULT branch of showError, but used whatever the viewType. Every caller
     * here therefore ends the flow with the exception returned.
     */
    fun showErrorAndReturn(error: Throwable, @StringRes stringRes: Int) {
        // log error
        logError(error)
        // hide pin view
        hidePinView()
        // hide content
        binding.layoutContent.visibility = View.GONE
        // show state view
        binding.stateView.visibility = View.VISIBLE
        // show error and return
        binding.stateView.showErrorWithListener(getString(stringRes)) {
            // set result
            val intent = Intent().apply {
                val bundle = Bundle()
                bundle.putSerializable("EXCEPTION", error)
                this.putExtras(bundle)
            }
            handler.navigateBack(intent)
        }
    }

    fun showPinViewLoading() {
        // Only the sheet shows loading; the state view behind it is not changed.
        binding.pinViewBottomSheet.showLoading()
    }

    fun showInfoDialog(title: String, message: String) {
        // The dialog is attached to childFragmentManager, so its lifetime follows this fragment.
        DialogUtils.showMessageDialog(
            title,
            message,
            getString(R.string.general_Ok),
            childFragmentManager
        )
    }

    // set

    fun setPinView() {
        // The sheet is passed as its own argument to setBehavior.
        binding.pinViewBottomSheet.setBehavior(binding.pinViewBottomSheet)
        binding.pinViewBottomSheet.setPinViewBottomSheetListener(object :
            PinViewBottomSheet.PinViewBottomSheetListener {
            // Both action and type are ignored; the help action always shows the CAN hint.
            override fun onPinHelp(pinAction: PINAction, pinType: PINType) {
                // resolve pin action
                showCANInfo()
            }

            override fun onPinForgotten(pinAction: PINAction, pinType: PINType) {
                // show forgotten pin info
                showForgottenPINInfo()
            }

            override fun onPinGDPR(pinAction: PINAction, pinType: PINType) {
            }

            // The PIN travels to the view model as a SecureString. Its outcome comes back through
            // pinEnteredLoadState and performPACELoadState.
            override fun onPinEntered(
                pinAction: PINAction,
                pinType: PINType,
                securePin: SecureString
            ) {
                // resolve pin action
                viewModel.onPINEntered(pinAction, pinType, securePin)
            }

            // Closing the sheet returns to the scan prompt, unless certificates are already on
            // screen.
            override fun onPinViewClosed(pinAction: PINAction) {
                // resolve pin action
                showInfo()
            }

            // When the sheet is hidden, the system bars go back to white with the false flag. This
            // is skipped while the fragment has no context.
            override fun onPinViewHidden(pinAction: PINAction) {
                // change status bar and navigation bar
                context?.let {
                    handler.changeSystemColors(ContextCompat.getColor(it, sk.telvotec.base.R.color.white), false)
                }
            }

            // When the sheet is expanded, the system bars take the primary colour with the true
            // flag, mirroring onPinViewHidden.
            override fun onPinViewExpanded(pinAction: PINAction) {
                // change status bar and navigation bar
                context?.let {
                    handler.changeSystemColors(ContextCompat.getColor(it, sk.telvotec.base.R.color.eidColorPrimary), true)
                }
            }
        })
    }

    // hide

    fun hidePinView(): Boolean {
        // backPressed treats a true result as proof that the back press was consumed.
        return binding.pinViewBottomSheet.hidePinView()
    }

    // logs

    fun initLogger() {
        // The log is cleared first, so each session's log starts with its own header, current
        // time, device brand and model, and environment name. The environment name is printed as
        // null when EIDSign.environment is unset.
        viewModel.clearLogs()
        viewModel.logMessage("------------")
        viewModel.logMessage("Certificates")
        viewModel.logMessage("------------")
        viewModel.logCurrentDatetime()
        viewModel.logMessage("EIDCertificatesFragment: Device - ${Build.BRAND} ${Build.MODEL}")
        viewModel.logMessage("EIDCertificatesFragment: Environment - ${EIDSign.environment?.name}")
    }

    /**
     * Every error shown to the user is recorded with a timestamp, a marker line and the exception
     * itself.
     */
    fun logError(error: Throwable) {
        viewModel.logCurrentDatetime()
        viewModel.logMessage("EIDCertificatesFragment: UI handler error")
        viewModel.logMessage(error, "EIDCertificatesFragment: UI handler exception")
    }

    // navigation

    fun backPressed(): Boolean {
        // resolve back pressed
        if (hidePinView()) {
            // If the sheet was hidden, the back press stops here. Otherwise the PIN input is
            // cleared, the scan prompt is restored, and false lets the caller handle back
            // navigation.
            return true
        }
        // clear PIN
        binding.pinViewBottomSheet.clearView()
        // show info
        showInfo()

        // can back
        return false
    }

    fun navigateBack() {
        // Unlike backPressed, this leaves the screen without touching the PIN sheet.
        handler.navigateBack()
    }

    // others

    fun initNfcCommunication(tag: Tag) {
        // A discovered tag is passed on to the view model. Progress then arrives through the
        // observed load states, not through a return value.
        viewModel.initNfcCommunication(tag)
    }

    /**
     * After a PIN change, the screen returns to the scan prompt and immediately reopens BOK
     * verification with the new PIN.
     */
    fun onPinChanged() {
        // show info
        showInfo()
        // show pin view
        binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_VERIFY)
    }

    fun onPinChangeError(error: Throwable?) {
        // The change error is forwarded to the view model; any visible effect arrives through the
        // observed states.
        viewModel.onPinChangeError(error)
    }

    fun openNFCSettings() {
        // System settings open only when showInfo returns false. If NFC has become available in
        // the meantime, the scan prompt appears instead.
        if (!showInfo()) {
            handler.openNFCSettings()
        }
    }

    /**
     * After the user comes back from settings, showInfo checks NFC again and shows either the scan
     * prompt or the settings prompt.
     */
    fun onSettingsChanged() {
        // show last info
        showInfo()
    }

    companion object {
        /**
         * The parameters are assigned right after construction. Every handler reads them, so they
         * must be set before the fragment's callbacks run.
         */
        fun newInstance(certificatesParameters: CertificatesParameters): EIDCertificatesFragment {
            val fragment = EIDCertificatesFragment()
            fragment.certificatesParameters = certificatesParameters
            return fragment
        }
    }
}

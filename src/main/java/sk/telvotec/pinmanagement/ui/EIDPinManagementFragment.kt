/*
 * Drives an NFC screen that reads an eID card and lets the user change, unblock or un-suspend its
 * BOK, KEP and PUK codes. The view model publishes each step as a DataLoadState stream, and every
 * stream is routed to a handle* method. These methods switch between three surfaces: the in-layout
 * stateView, which swaps with layoutContent for full-screen scan, loading and error views; the
 * StateViewDialog for scan, error and success messages; and the PinViewBottomSheet for code entry.
 * Data moves in this order: a tag goes to the view model, then the card profile is read, the CAN
 * is entered, PACE runs and the PIN states arrive. The PIN states are drawn by showData, and the
 * buttons start PIN flows whose results come back through the change, unblock and un-suspend
 * streams.
 */
package sk.telvotec.pinmanagement.ui

import android.nfc.Tag
import android.nfc.TagLostException
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DeviceUtils
import sk.telvotec.base.utils.common.DialogUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.ui.pinView.PinViewBottomSheet
import sk.telvotec.core.ui.stateView.StateViewDialog
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.pinmanagement.EIDPinManagement
import sk.telvotec.pinmanagement.data.result.PINState
import sk.telvotec.pinmanagement.data.result.PinStateResult
import sk.telvotec.pinmanagement.databinding.FragmentEidPinManagementBinding
import sk.telvotec.pinmanagement.di.koinComponent.PinManagementKoinComponent
import sk.telvotec.pinmanagement.utils.StringUtils
import sk.telvotec.pinmanagement.utils.UIUtils

/**
 * Screen controller for PIN management. The overrides with empty bodies are deliberate no-ops for
 * callbacks that this screen does not use. stateViewDialog must be created by setStateView before
 * any method that reads it runs.
 */
class EIDPinManagementFragment() : BaseFragment<FragmentEidPinManagementBinding,EIDPinManagementHandler>(), PinManagementKoinComponent, StateViewDialog.StateDialogListener {

    /**
     * Companion object
     */
    companion object {
        /**
         * Takes no arguments, because all card and PIN state lives in the injected view model.
         */
        fun newInstance(): EIDPinManagementFragment {
            return EIDPinManagementFragment()
        }
    }

    /**
     * Variables
     */
    val viewModel by viewModel<EIDPinManagementViewModel>()

    /**
     * Assigned only in setStateView. Reading it before that throws
     * UninitializedPropertyAccessException, and showInfo, backPressed and every dialog helper read
     * it.
     */
    lateinit var stateViewDialog: StateViewDialog

    /**
     * Binding Functions
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentEidPinManagementBinding {
        // attachToParent is false because the fragment framework adds the returned root view to
        // the container itself.
        return FragmentEidPinManagementBinding.inflate(inflater, container, false)
    }

    /**
     * Setup
     */
    override fun onViewModelReady() {
        // Only resets and starts the diagnostic log here. UI wiring waits for onViewReady, where
        // the binding views are used.
        initLogger()
    }

    /**
     * Registers a single listener that maps every bottom-sheet event to a view-model call or a
     * local UI change. It must run before any showPinView call, or entries made in the sheet would
     * reach no handler.
     */
    fun setPinView() {
        /**
         * PIN Behavior setup
         */
        binding.pinViewBottomSheet.setBehavior(binding.pinViewBottomSheet)

        /**
         * PIN View listener
         */
        binding.pinViewBottomSheet.setPinViewBottomSheetListener(object :
            PinViewBottomSheet.PinViewBottomSheetListener {
            override fun onPinEntered(pinAction: PINAction, pinType: PINType, securePin: SecureString) {
                // CAN entry is kept apart from PIN entry because the CAN feeds PACE
                // (canEnteredLoadState, then performPACELoadState). Every other action goes to
                // onPINEntered together with its PINType, so the view model knows which code of
                // the flow was typed.
                when (pinAction) {
                    PINAction.CAN_VERIFY -> {
                        viewModel.onCanEntered(securePin)
                    }
                    else -> {
                        viewModel.onPINEntered(pinAction, pinType, securePin)
                    }
                }
            }

            override fun onPinViewClosed(pinAction: PINAction) {
                viewModel.onPINClosed()

                // If the user closes the sheet before the card's PIN states were ever loaded, the
                // screen is put back to the scan or NFC prompt rather than left on an empty
                // content area.
                if (!viewModel.pinStateResultLoaded) {
                    showInfo()
                }
            }

            override fun onPinForgotten(pinAction: PINAction, pinType: PINType) {
                showForgottenPINInfo()
            }

            override fun onPinHelp(pinAction: PINAction, pinType: PINType) {
                // The sheet is hidden first so the CAN hint shown on stateView is not covered. The
                // hint's continue action reopens CAN entry.
                hidePinView()

                showCANInfo()
            }

            override fun onPinViewExpanded(pinAction: PINAction) {
                context?.let {
                    // The system bar colours follow the sheet: eidColorPrimary with true while it
                    // is expanded, and white with false once it is hidden (see onPinViewHidden).
                    // Both calls are skipped while the fragment has no context.
                    handler.changeSystemColors(
                        ContextCompat.getColor(it, sk.telvotec.base.R.color.eidColorPrimary),
                        true
                    )
                }
            }

            override fun onPinViewHidden(pinAction: PINAction) {
                context?.let {
                    handler.changeSystemColors(
                        ContextCompat.getColor(it, sk.telvotec.base.R.color.white),
                        false
                    )
                }
            }

            // Intentionally empty, so the GDPR link in the sheet does nothing on this screen.
            override fun onPinGDPR(pinAction: PINAction, pinType: PINType) {

            }
        })
    }

    /**
     * Logging
     */
    fun initLogger() {
        // The log is cleared on every call, so each view-model-ready event starts a fresh log. The
        // header lines, the timestamp, the device brand and model, and the environment name follow
        // in that order. A null environment is written as the text "null".
        viewModel.clearLogs()
        viewModel.logMessage("--------------")
        viewModel.logMessage("PIN management")
        viewModel.logMessage("--------------")

        viewModel.logCurrentDatetime()
        viewModel.logMessage("EIDPinManagementFragment: Device - ${Build.BRAND} ${Build.MODEL}")
        viewModel.logMessage("EIDPinManagementFragment: Environment - ${EIDPinManagement.environment?.name}")
    }

    /**
     * Shared by showError and showErrorMessage, so every error shown to the user is also logged
     * with a timestamp and its stack.
     */
    fun logError(error: Throwable) {
        viewModel.logCurrentDatetime()
        viewModel.logMessage("EIDPinManagementFragment: UI handler error")
        viewModel.logMessage(error, "EIDPinManagementFragment: UI handler exception")
    }

    /**
     * The order matters. setStateView must run before showInfo, because showInfo reads
     * stateViewDialog.isExpanded(). setPinView must also run before any flow can open the sheet.
     */
    override fun onViewReady() {
        binding.toolbar.txtToolbarTitle.text =
            getString(R.string.pinmanagement_PINManagement)
        binding.toolbar.btnMenuBack.setOnClickListener {
            handler.navigateBack()
        }

        binding.btnPinAuth.setOnClickListener {
            // These buttons only start a request in the view model. The answer comes back either
            // through requestPINLoadState, which opens the sheet, or through the matching
            // show*InfoLoadState, which explains why no action is possible.
            viewModel.onBOKAction()
        }
        binding.btnPinSig.setOnClickListener {
            viewModel.onKEPAction()
        }
        binding.btnPuk.setOnClickListener {
            viewModel.onPUKAction()
        }

        setStateView()
        setPinView()

        showInfo()
    }

    fun setStateView() {
        // Each call replaces the reference with a fresh dialog, and any earlier instance is no
        // longer reachable from this fragment.
        stateViewDialog =
            StateViewDialog()
    }

    /**
     * Data Binding
     */
    override fun subscribeToData() {
        // The observers are bound to the fragment's lifecycle. Each stream has exactly one
        // handler, except changeBOKWithPUKLoadState, which reuses the BOK change handler.
        viewModel.apply {
            /**
             * NFC
             */
            nfcInitState.observe(this@EIDPinManagementFragment) {
                handleNfcInitState(it)
            }

            cardProfileLoadState.observe(this@EIDPinManagementFragment) {
                handleCardProfileLoadState(it)
            }

            /**
             * PACE Auth
             */
            canEnteredLoadState.observe(this@EIDPinManagementFragment) {
                handleCanEnteredLoadState(it)
            }

            performPACELoadState.observe(this@EIDPinManagementFragment) {
                handlePerformPACELoadState(it)
            }

            /**
             * Data
             */
            dataLoadState.observe(this@EIDPinManagementFragment) {
                handleDataLoadState(it)
            }
            requestPINLoadState.observe(this@EIDPinManagementFragment) {
                handleRequestPINLoadState(it)
            }

            showBOKInfoLoadState.observe(this@EIDPinManagementFragment) {
                handleShowBOKInfoLoadState(it)
            }
            showKEPInfoLoadState.observe(this@EIDPinManagementFragment) {
                handleShowKEPInfoLoadState(it)
            }
            showPUKInfoLoadState.observe(this@EIDPinManagementFragment) {
                handleShowPUKInfoLoadState(it)
            }

            /**
             * Actions
             */
            // PIN Entered
            pinEnteredLoadState.observe(this@EIDPinManagementFragment) {
                handlePINEnteredLoadState(it)
            }

            // BOK
            changeBOKLoadState.observe(this@EIDPinManagementFragment) {
                handleChangeBOKLoadState(it)
            }
            changeBOKWithPUKLoadState.observe(this@EIDPinManagementFragment) {
                // A change of BOK made with the PUK reuses handleChangeBOKLoadState. Its next
                // steps, success text and errors are therefore all treated as BOK_CHANGE.
                handleChangeBOKLoadState(it)
            }
            unblockBOKLoadState.observe(this@EIDPinManagementFragment) {
                handleUnblockBOKLoadState(it)
            }
            unSuspendBOKLoadState.observe(this@EIDPinManagementFragment) {
                handleUnSuspendBOKLoadState(it)
            }

            // KEP
            changeKEPLoadState.observe(this@EIDPinManagementFragment) {
                handleChangeKEPLoadState(it)
            }
            unblockKEPLoadState.observe(this@EIDPinManagementFragment) {
                handleUnblockKEPLoadState(it)
            }

            // PUK
            changePUKLoadState.observe(this@EIDPinManagementFragment) {
                handleChangePUKLoadState(it)
            }
            unSuspendPUKLoadState.observe(this@EIDPinManagementFragment) {
                handleUnSuspendPUKLoadState(it)
            }
        }
    }

    /**
     * NFC Functions
     */
    fun onNFCSettingsChanged() {
        // Re-evaluates the scan or NFC prompt after the system NFC setting may have changed.
        showInfo()
    }

    override fun openNFCSettings() {
        // showInfo returns true only when NFC is available and the full-screen scan view was
        // shown. In every other case (dialog expanded, view model already initialized, or NFC off)
        // the system NFC settings are opened. For example, with NFC still disabled, showInfo draws
        // the NFC-settings view and returns false, so handler.openNFCSettings() runs.
        if (!showInfo()) {
            handler.openNFCSettings()
        }
    }

    /**
     * Wi-Fi settings do not apply to this NFC-only flow.
     */
    override fun openWifiSettings() {

    }

    fun initNfcCommunication(tag: Tag) {
        // Results of this call arrive first through nfcInitState (errors only) and then through
        // cardProfileLoadState, which opens CAN entry.
        viewModel.initNfcCommunication(tag)
    }

    /**
     * Data Functions
     */
    fun showPUKError(pukState: PINState) {
        // Called when a BOK change needs the PUK but the PUK is not OK. Each handled state puts
        // its own state name in the title and reuses the same body text. OK and any other state
        // show nothing.
        when (pukState) {
            PINState.SUSPENDED -> {
                showInfoDialog(
                    "${getString(R.string.pinmanagement_Puk)} (${getString(R.string.pinmanagement_state_Suspended)})",
                    getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
                )
            }
            PINState.NOT_ACTIVATED -> {
                showInfoDialog(
                    "${getString(R.string.pinmanagement_Puk)} (${getString(R.string.pinmanagement_state_Inactive)})",
                    getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
                )
            }
            PINState.BLOCKED -> {
                showInfoDialog(
                    "${getString(R.string.pinmanagement_Puk)} (${getString(R.string.pinmanagement_state_Blocked)})",
                    getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
                )
            }
            else -> {}
        }
    }

    fun showBOKInfo(pinStateResult: PinStateResult) {
        // Explains why the BOK has no action button. A blocked BOK is explained only while the PUK
        // is not OK; with an OK PUK, showData offers an unblock button instead, so no dialog is
        // needed.
        when (pinStateResult.bokState) {
            PINState.NOT_ACTIVATED -> {
                showInfoDialog("${getString(R.string.pinmanagement_Bok)} (${getString(R.string.pinmanagement_state_Inactive)})", getString(R.string.pinmanagement_message_ActivateBokAtPoliceStation))
            }
            PINState.BLOCKED -> {
                if (pinStateResult.pukState != PINState.OK) {
                    showInfoDialog("${getString(R.string.pinmanagement_Bok)} (${getString(R.string.pinmanagement_state_Blocked)})", getString(R.string.pinmanagement_message_UnblockBokAfterActivatingPuk))
                }
            }
            else -> {}
        }
    }

    fun showKEPInfo(pinStateResult: PinStateResult) {
        // SUSPENDED is handled like BLOCKED and even uses the Blocked title, which matches
        // showData. The dialog shows only when the PUK is not OK.
        when (pinStateResult.kepState) {
            PINState.NOT_ACTIVATED -> {
                showInfoDialog("${getString(R.string.pinmanagement_Kep)} (${getString(R.string.pinmanagement_state_Inactive)})", getString(R.string.pinmanagement_message_ActivateSigPinOnDesktop))
            }
            PINState.BLOCKED, PINState.SUSPENDED-> {
                if (pinStateResult.pukState != PINState.OK) {
                    showInfoDialog("${getString(R.string.pinmanagement_Kep)} (${getString(R.string.pinmanagement_state_Blocked)})", getString(R.string.pinmanagement_message_UnblockSigPinAfterActivatingPuk))
                }
            }
            else -> {}
        }
    }

    fun showPUKInfo(pinStateResult: PinStateResult) {
        // Used by the PUK info button, which showData shows for NOT_ACTIVATED, BLOCKED, and for OK
        // on COSMO and ICAO cards. SUSPENDED gets an action button instead, so it falls to the
        // silent else branch.
        when (pinStateResult.pukState) {
            PINState.NOT_ACTIVATED -> {
                showInfoDialog("${getString(R.string.pinmanagement_Puk)} (${getString(R.string.pinmanagement_state_Inactive)})", getString(R.string.pinmanagement_message_ActivatePukAtPoliceStation))
            }
            PINState.OK -> {
                showInfoDialog("${getString(R.string.pinmanagement_Puk)} (${getString(R.string.pinmanagement_state_Active)})", getString(R.string.pinmanagement_message_ChangePukAtPoliceStation))
            }
            PINState.BLOCKED -> {
                // This inner when is an argument expression, so it must cover every
                // CardProfileType. Adding a profile value without a branch here stops compilation.
                showInfoDialog("${getString(R.string.pinmanagement_Puk)} (${getString(R.string.pinmanagement_state_Blocked)})", when(pinStateResult.cardProfile.cardProfileType) {
                        CardProfileType.COSMO, CardProfileType.ICAO -> getString(R.string.pinmanagement_message_UnblockPukAtPoliceStation)
                        CardProfileType.CARD_OS -> getString(R.string.pinmanagement_message_UnblockPukImpossible)
                    }
                )
            }
            else -> {}
        }
    }

    fun showForgottenPINInfo() {
        // hidePinView's result is negated and passed to the dialog. showSuccessMessage,
        // showErrorMessage and showInfoMessage pass it the same way.
        val pinViewHidden = hidePinView()
        stateViewDialog.showForgottenPINInfo(childFragmentManager, !pinViewHidden)
    }

    fun showInfoDialog(title: String, message: String) {
        // The dialog is hosted by childFragmentManager, so it belongs to this fragment, and its
        // only button is the OK label.
        DialogUtils.showMessageDialog(title, message, getString(
            R.string.general_Ok), childFragmentManager)

    }

    /**
     * Changing the BOK with the PUK needs an OK PUK. The sheet then runs BOK_CHANGE_WITH_PUK,
     * whose steps return through changeBOKWithPUKLoadState. Any other PUK state is explained
     * through showPUKError. This reads viewModel.pinStateResult, so it assumes the card data has
     * been loaded.
     */
    override fun openChangePin() {
        if (viewModel.pinStateResult.pukState == PINState.OK) {
            binding.pinViewBottomSheet.showPinView(
                this,
                PINAction.BOK_CHANGE_WITH_PUK
            )
        } else {
            showPUKError(viewModel.pinStateResult.pukState)
        }
    }

    fun handleDataLoadState(dataLoadState: DataLoadState<PinStateResult>) {
        // Success is the main content refresh after PACE. Errors go through handleError, which
        // replaces the content with the full-screen error or scan view.
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> showContent(dataLoadState.data)
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    fun handleRequestPINLoadState(dataLoadState: DataLoadState<PINAction>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> {
                // The dialog is hidden before the sheet opens so the two do not stack. BOK_VERIFY
                // opens with showPinViewWithError and the fixed code 1; every other action opens
                // the sheet without an error.
                stateViewDialog.hide()
                if (dataLoadState.data == PINAction.BOK_VERIFY) {
                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        dataLoadState.data,
                        1
                    )
                } else {
                    binding.pinViewBottomSheet.showPinView(
                        this,
                        dataLoadState.data
                    )
                }
            }
            is DataLoadState.Error -> handlePINError(dataLoadState.error)
        }
    }

    /**
     * Only Success has an effect. Loading and Error are ignored, so a failed request shows no info
     * dialog at all.
     */
    fun handleShowBOKInfoLoadState(dataLoadState: DataLoadState<PinStateResult>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> showBOKInfo(dataLoadState.data)
            is DataLoadState.Error -> {

            }
        }
    }

    /**
     * Same pattern as the BOK info handler: only Success opens the KEP explanation.
     */
    fun handleShowKEPInfoLoadState(dataLoadState: DataLoadState<PinStateResult>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> showKEPInfo(dataLoadState.data)
            is DataLoadState.Error -> {

            }
        }
    }

    /**
     * Same pattern: only Success opens the PUK explanation.
     */
    fun handleShowPUKInfoLoadState(dataLoadState: DataLoadState<PinStateResult>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> showPUKInfo(dataLoadState.data)
            is DataLoadState.Error -> {

            }
        }
    }

    /**
     * A read card profile is the cue to ask for the CAN. The dialog is hidden and the sheet opens
     * on CAN_VERIFY. Errors reset the screen through handleError.
     */
    fun handleCardProfileLoadState(dataLoadState: DataLoadState<CardProfileType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> {
                stateViewDialog.hide()
                binding.pinViewBottomSheet.showPinView(
                    this,
                    PINAction.CAN_VERIFY
                )
            }
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    /**
     * An accepted CAN switches the page to the full-screen loading view and puts the sheet into
     * its loading state while PACE runs. PACE failures return through performPACELoadState, not
     * through this handler.
     */
    fun handleCanEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }
            is DataLoadState.Success -> {
                showLoading()
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    /**
     * Used for the steps before the content is shown. The sheet is always hidden first. A lost tag
     * returns to the scan prompt, and any other error replaces the content with the full-screen
     * communication error.
     */
    fun handleError(error: Throwable) {
        hidePinView()

        when (error) {
            is TagLostException -> { //tag lost
                showInfo()
            }
            else -> showError(error)
        }
    }

    /**
     * Unlike handleError, this keeps the page and uses dialog messages. Both helpers hide the
     * sheet themselves.
     */
    fun handlePINError(error: Throwable) {
        when (error) {
            is TagLostException -> { //tag lost
                showInfoMessage()
            }
            else -> showErrorMessage(error)
        }
    }

    fun handleUnSuspendBOKLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                // Only the sheet shows loading here. The BOK change handler additionally updates
                // an expanded dialog.
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> showSuccessMessage(PINAction.BOK_UNSUSPEND)
            // A retry reopens the BOK-only entry the un-suspend started with (CAN is already done).
            is DataLoadState.Error -> handleBOKError(
                PINAction.BOK_VERIFY,
                dataLoadState.error
            )
        }
    }

    /**
     * PUK_UNSUSPEND is passed on so that an invalid or mismatched entry reopens the sheet for the
     * same action.
     */
    fun handleUnSuspendPUKLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> showSuccessMessage(PINAction.PUK_UNSUSPEND)
            is DataLoadState.Error -> handlePUKError(
                PINAction.PUK_UNSUSPEND,
                dataLoadState.error
            )
        }
    }

    /**
     * pinAction picks the flow the sheet reopens with and the suspended-case text. The TagLost,
     * PINInvalid and PINNotMatching branches match those in handleKEPError and handlePUKError, so
     * a change to one belongs in all three.
     */
    fun handleBOKError(pinAction: PINAction, error: Throwable) {
        when (error) {
            is TagLostException -> { //tag lost
                showInfoMessage()
            }
            is PINInvalidException -> {
                // The exception's code is passed to the sheet unchanged as its error value.
                val pinError = error.code

                // An open sheet is reset to step 0 with every field cleared, so the whole flow is
                // entered again. A closed sheet is reopened for the same action with the error
                // already set.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.clearAllViews()
                    binding.pinViewBottomSheet.goToStep(0)
                    binding.pinViewBottomSheet.showError(pinError)
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        pinAction,
                        pinError
                    )
                }
            }
            is PINNotMatchingException -> {
                // Only the current view is cleared, so earlier steps keep their input. Both paths
                // then jump to step 1 with error -1, after the sheet is shown.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.clearView()
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinView(
                        this,
                        pinAction
                    )
                }
                binding.pinViewBottomSheet.goToStep(1)
                binding.pinViewBottomSheet.showError(-1)
            }
            is PINSuspendedException -> {
                when (pinAction) {
                    // BOK_CHANGE gets the suspended-BOK text. BOK_UNBLOCK gets the suspended-PUK
                    // text. Any other action falls back to the generic communication message.
                    PINAction.BOK_CHANGE -> showErrorMessage(
                        error,
                        getString(R.string.pinmanagement_error_SuspendedBok)
                    )
                    PINAction.BOK_UNBLOCK -> showErrorMessage(
                        error,
                        getString(R.string.pinmanagement_error_SuspendedPuk)
                    )
                    else -> showErrorMessage(error)
                }
            }
            is PINBlockedException -> {
                // Uses the fixed BOK-blocked text whatever pinAction was.
                showErrorMessage(
                    error,
                    getString(R.string.pinmanagement_error_BlockedBok)
                )
            }
            else -> showErrorMessage(error)
        }
    }

    /**
     * Same structure as handleBOKError, with KEP texts. pinAction is KEP_CHANGE or KEP_UNBLOCK in
     * the handlers below.
     */
    fun handleKEPError(pinAction: PINAction, error: Throwable) {
        when (error) {
            is TagLostException -> { //tag lost
                showInfoMessage()
            }
            is PINInvalidException -> {
                // The exception's code is passed to the sheet as the error value.
                val pinError = error.code

                // Open sheet: clear all fields and restart at step 0. Closed sheet: hide the
                // dialog and reopen on the same action with the error.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.clearAllViews()
                    binding.pinViewBottomSheet.goToStep(0)
                    binding.pinViewBottomSheet.showError(pinError)
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        pinAction,
                        pinError
                    )
                }
            }
            is PINNotMatchingException -> {
                // Only the current field is cleared before jumping to step 1 with error -1.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.clearView()
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinView(
                        this,
                        pinAction
                    )
                }

                binding.pinViewBottomSheet.goToStep(1)
                binding.pinViewBottomSheet.showError(-1)
            }
            is PINSuspendedException -> {
                when (pinAction) {
                    // A suspended KEP during a change uses the Blocked KEP text, which matches
                    // showData and showKEPInfo treating SUSPENDED as blocked.
                    PINAction.KEP_CHANGE -> showErrorMessage(
                        error,
                        getString(R.string.pinmanagement_error_BlockedKep)
                    )
                    PINAction.KEP_UNBLOCK -> showErrorMessage(
                        error,
                        getString(R.string.pinmanagement_error_SuspendedPuk)
                    )
                    else -> showErrorMessage(error)
                }
            }
            is PINBlockedException -> {
                // Uses the fixed KEP-blocked text for any action.
                showErrorMessage(
                    error,
                    getString(R.string.pinmanagement_error_BlockedKep)
                )
            }
            else -> showErrorMessage(error)
        }
    }

    /**
     * Same structure as the BOK and KEP handlers. Here the suspended and blocked texts do not
     * depend on pinAction.
     */
    fun handlePUKError(pinAction: PINAction, error: Throwable) {
        when (error) {
            is TagLostException -> { //tag lost
                showInfoMessage()
            }
            is PINInvalidException -> {
                // The exception's code is passed to the sheet as the error value.
                val pinError = error.code

                // Open sheet: full reset to step 0. Closed sheet: reopen on pinAction with the
                // error preset.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.clearAllViews()
                    binding.pinViewBottomSheet.goToStep(0)
                    binding.pinViewBottomSheet.showError(pinError)
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        pinAction,
                        pinError
                    )
                }
            }
            is PINNotMatchingException -> {
                // Only the current field is cleared; the sheet then moves to step 1 with error -1.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.clearView()
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinView(
                        this,
                        pinAction
                    )
                }

                binding.pinViewBottomSheet.goToStep(1)
                binding.pinViewBottomSheet.showError(-1)
            }
            is PINSuspendedException -> {
                // Always shows the suspended-PUK text, for both PUK_CHANGE and PUK_UNSUSPEND.
                showErrorMessage(
                    error,
                    getString(R.string.pinmanagement_error_SuspendedPuk)
                )
            }
            is PINBlockedException -> {
                // Always shows the blocked-PUK text.
                showErrorMessage(
                    error,
                    getString(R.string.pinmanagement_error_BlockedPuk)
                )
            }
            else -> showErrorMessage(error)
        }
    }

    /**
     * A wrong CAN keeps the user in CAN entry. An open sheet only shows error -1, and a closed one
     * reopens on CAN_VERIFY with -1. A lost tag or any other failure hides the sheet and resets
     * the page.
     */
    fun handlePACEError(error: Throwable) {
        when (error) {
            is TagLostException -> { //tag lost
                hidePinView()
                showInfo()
            }
            is CANInvalidException -> {
                // The entered CAN is left in place here; no clearView call is made.
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.showError(-1)
                } else {
                    stateViewDialog.hide()

                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.CAN_VERIFY,
                        -1
                    )
                }
            }
            else -> {
                hidePinView()
                showError(error)
            }
        }
    }

    /**
     * Success needs no handling here, because the next visible step is driven by
     * cardProfileLoadState.
     */
    fun handleNfcInitState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }

            is DataLoadState.Success -> {

            }
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    /**
     * Success is a no-op because the loaded PIN states arrive through dataLoadState and
     * showContent.
     */
    fun handlePerformPACELoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }


            is DataLoadState.Success -> {

            }
            is DataLoadState.Error -> handlePACEError(dataLoadState.error)
        }
    }

    /**
     * Only failures matter; a successful entry is followed by the stream of the action that was
     * entered.
     */
    fun handlePINEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {

            }


            is DataLoadState.Success -> {

            }
            is DataLoadState.Error -> handlePINError(dataLoadState.error)
        }
    }

    /**
     * A Success carries the next PINType the flow expects. BOK_NEW or BOK_NEW_CONFIRM advances the
     * sheet to that entry, and NONE ends with the success message. Any other type is ignored. For
     * example, a Success with BOK_NEW_CONFIRM hides the dialog and calls goNext(BOK_CHANGE,
     * BOK_NEW_CONFIRM).
     */
    fun handleChangeBOKLoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                // This is the only handler that also updates the dialog with a loading message,
                // and it does so only when the dialog is already expanded.
                showLoadingMessage()
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    PINType.BOK_NEW, PINType.BOK_NEW_CONFIRM -> {
                        stateViewDialog.hide()
                        binding.pinViewBottomSheet.goNext(
                            PINAction.BOK_CHANGE,
                            dataLoadState.data
                        )
                    }
                    PINType.NONE -> showSuccessMessage(PINAction.BOK_CHANGE)
                    else -> {}
                }
            }
            is DataLoadState.Error -> handleBOKError(
                PINAction.BOK_CHANGE,
                dataLoadState.error
            )
        }
    }

    /**
     * Same step pattern for KEP: KEP_NEW and KEP_NEW_CONFIRM advance the sheet, NONE reports
     * success, and other types are ignored.
     */
    fun handleChangeKEPLoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> {
                when(dataLoadState.data) {
                    PINType.KEP_NEW, PINType.KEP_NEW_CONFIRM -> {
                        stateViewDialog.hide()
                        binding.pinViewBottomSheet.goNext(
                            PINAction.KEP_CHANGE,
                            dataLoadState.data
                        )
                    }
                    PINType.NONE -> showSuccessMessage(PINAction.KEP_CHANGE)
                    else -> {}
                }
            }
            is DataLoadState.Error -> handleKEPError(
                PINAction.KEP_CHANGE,
                dataLoadState.error
            )
        }
    }

    /**
     * Same step pattern for PUK: PUK_NEW and PUK_NEW_CONFIRM advance the sheet, and NONE reports
     * success.
     */
    fun handleChangePUKLoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    PINType.PUK_NEW, PINType.PUK_NEW_CONFIRM -> {
                        stateViewDialog.hide()
                        binding.pinViewBottomSheet.goNext(
                            PINAction.PUK_CHANGE,
                            dataLoadState.data
                        )
                    }
                    PINType.NONE -> showSuccessMessage(PINAction.PUK_CHANGE)
                    else -> {}
                }
            }
            is DataLoadState.Error -> handlePUKError(
                PINAction.PUK_CHANGE,
                dataLoadState.error
            )
        }
    }

    /**
     * Unblocking the BOK also asks for a new BOK, so it advances through BOK_NEW and
     * BOK_NEW_CONFIRM like a change. Errors are handled as BOK_UNBLOCK, which picks the
     * suspended-PUK text.
     */
    fun handleUnblockBOKLoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    PINType.BOK_NEW, PINType.BOK_NEW_CONFIRM -> {
                        stateViewDialog.hide()
                        binding.pinViewBottomSheet.goNext(
                            PINAction.BOK_UNBLOCK,
                            dataLoadState.data
                        )
                    }
                    PINType.NONE -> showSuccessMessage(PINAction.BOK_UNBLOCK)
                    else -> {}
                }
            }
            is DataLoadState.Error -> handleBOKError(
                PINAction.BOK_UNBLOCK,
                dataLoadState.error
            )
        }
    }

    /**
     * The stream carries a Boolean rather than a PINType, so there is no multi-step goNext here.
     * Success goes straight to the message.
     */
    fun handleUnblockKEPLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                binding.pinViewBottomSheet.showLoading()
            }
            is DataLoadState.Success -> showSuccessMessage(PINAction.KEP_UNBLOCK)
            is DataLoadState.Error -> handleKEPError(PINAction.KEP_UNBLOCK, dataLoadState.error)
        }
    }

    fun showContent(pinStateResult: PinStateResult) {
        // The sheet is hidden only on the first reveal, while the content is still hidden after
        // the scan and CAN steps. Later refreshes leave an open sheet in place.
        if (binding.layoutContent.visibility != View.VISIBLE) {
            binding.pinViewBottomSheet.hidePinView()
        }

        binding.stateView.visibility = View.GONE
        binding.layoutContent.visibility = View.VISIBLE

        showData(pinStateResult)
    }

    /**
     * Each of the three blocks sets an icon, a colour and a label, then shows either the action
     * button or the info button. For each state a branch handles, exactly one of the two ends up
     * visible. States with no branch keep the previous text and visibility.
     */
    fun showData(pinStateResult: PinStateResult) {
        binding.imgBokState.setImageResource(
            UIUtils.getPINStateIcon(
                pinStateResult.bokState
            )
        )

        // The colour is skipped when there is no context, but the text below is still set.
        context?.let {
            binding.txtBokState.setTextColor(
                ContextCompat.getColor(
                    it,
                    UIUtils.getPINStateColor(pinStateResult.bokState)
                )
            )
        }

        when (pinStateResult.bokState) {
            PINState.OK -> {
                binding.txtBokState.text = getString(R.string.pinmanagement_state_Active)

                binding.btnBokAction.text = getString(R.string.pinmanagement_action_Change)
                binding.btnBokAction.visibility = View.VISIBLE
                binding.btnBokInfo.visibility = View.GONE
            }
            PINState.SUSPENDED -> {
                binding.txtBokState.text = getString(R.string.pinmanagement_state_Suspended)

                binding.btnBokAction.text = getString(R.string.pinmanagement_action_Unsuspend)
                binding.btnBokAction.visibility = View.VISIBLE
                binding.btnBokInfo.visibility = View.GONE
            }
            PINState.NOT_ACTIVATED -> {
                binding.txtBokState.text = getString(R.string.pinmanagement_state_Inactive)

                binding.btnBokAction.text = ""
                binding.btnBokAction.visibility = View.GONE
                binding.btnBokInfo.visibility = View.VISIBLE
            }
            PINState.BLOCKED -> {
                binding.txtBokState.text = getString(R.string.pinmanagement_state_Blocked)

                // Unblocking is offered only with an OK PUK. Otherwise the info button leads to
                // showBOKInfo's explanation.
                if (pinStateResult.pukState == PINState.OK) {
                    binding.btnBokAction.text = getString(R.string.pinmanagement_action_Unblock)
                    binding.btnBokAction.visibility = View.VISIBLE
                    binding.btnBokInfo.visibility = View.GONE
                } else {
                    binding.btnBokAction.text = ""
                    binding.btnBokAction.visibility = View.GONE
                    binding.btnBokInfo.visibility = View.VISIBLE
                }
            }
            else -> {

            }
        }

        binding.imgKepState.setImageResource(
            UIUtils.getPINStateIcon(
                pinStateResult.kepState
            )
        )

        // The colour is skipped without a context.
        context?.let {
            binding.txtKepState.setTextColor(ContextCompat.getColor(it, UIUtils.getPINStateColor(pinStateResult.kepState)))
        }

        when (pinStateResult.kepState) {
            PINState.OK -> {
                binding.txtKepState.text = getString(R.string.pinmanagement_state_Active)

                binding.btnKepAction.text = getString(R.string.pinmanagement_action_Change)
                binding.btnKepAction.visibility = View.VISIBLE
                binding.btnKepInfo.visibility = View.GONE
            }
            // SUSPENDED and BLOCKED share the Blocked label and the PUK-dependent choice, matching
            // showKEPInfo.
            PINState.SUSPENDED, PINState.BLOCKED -> {
                binding.txtKepState.text = getString(R.string.pinmanagement_state_Blocked)

                if (pinStateResult.pukState == PINState.OK) {
                    binding.btnKepAction.text = getString(R.string.pinmanagement_action_Unblock)
                    binding.btnKepAction.visibility = View.VISIBLE
                    binding.btnKepInfo.visibility = View.GONE
                } else {
                    binding.btnKepAction.text = ""
                    binding.btnKepAction.visibility = View.GONE
                    binding.btnKepInfo.visibility = View.VISIBLE
                }
            }
            PINState.NOT_ACTIVATED -> {
                binding.txtKepState.text = getString(R.string.pinmanagement_state_Inactive)

                binding.btnKepAction.text = ""
                binding.btnKepAction.visibility = View.GONE
                binding.btnKepInfo.visibility = View.VISIBLE
            }
            else -> {

            }
        }

        binding.imgPukState.setImageResource(UIUtils.getPINStateIcon(pinStateResult.pukState))

        // The colour is skipped without a context.
        context?.let {
            binding.txtPukState.setTextColor(
                ContextCompat.getColor(
                    it,
                    UIUtils.getPINStateColor(pinStateResult.pukState)
                )
            )
        }

        when (pinStateResult.pukState) {
            PINState.OK -> {
                binding.txtPukState.text = getString(R.string.pinmanagement_state_Active)
                // With an OK PUK, only CARD_OS cards offer a change button. COSMO and ICAO cards
                // show the info button, whose dialog explains the change.
                when(pinStateResult.cardProfile.cardProfileType) {
                    CardProfileType.COSMO, CardProfileType.ICAO -> {
                        binding.btnPukAction.text = ""
                        binding.btnPukAction.visibility = View.GONE
                        binding.btnPukInfo.visibility = View.VISIBLE
                    }
                    CardProfileType.CARD_OS -> {
                        binding.btnPukAction.text =
                            getString(R.string.pinmanagement_action_Change)
                        binding.btnPukAction.visibility = View.VISIBLE
                        binding.btnPukInfo.visibility = View.GONE
                    }
                }
            }
            // A suspended PUK is the one PUK state with an action button besides the CARD_OS
            // change.
            PINState.SUSPENDED -> {
                binding.txtPukState.text = getString(R.string.pinmanagement_state_Suspended)

                binding.btnPukAction.text = getString(R.string.pinmanagement_action_Unsuspend)
                binding.btnPukAction.visibility = View.VISIBLE
                binding.btnPukInfo.visibility = View.GONE
            }
            PINState.NOT_ACTIVATED -> {
                binding.txtPukState.text = getString(R.string.pinmanagement_state_Inactive)

                binding.btnPukAction.text = ""
                binding.btnPukAction.visibility = View.GONE
                binding.btnPukInfo.visibility = View.VISIBLE
            }
            PINState.BLOCKED -> {
                binding.txtPukState.text = getString(R.string.pinmanagement_state_Blocked)

                binding.btnPukAction.text = ""
                binding.btnPukAction.visibility = View.GONE
                binding.btnPukInfo.visibility = View.VISIBLE
            }
            else -> {

            }
        }
    }

    /**
     * The success text is chosen per action by StringUtils. Without a context no dialog is shown,
     * although the sheet has already been hidden.
     */
    fun showSuccessMessage(pinAction: PINAction) {
        val pinViewHidden = hidePinView()
        context?.let {
            stateViewDialog.showSuccess(childFragmentManager, StringUtils.getPINActionSuccessMessage(it, pinAction), !pinViewHidden)
        }
    }

    /**
     * The default text asks the user to retry communication. Every caller logs through here before
     * the sheet is hidden and the dialog opens.
     */
    fun showErrorMessage(error: Throwable, message: String = getString(R.string.general_error_CommunicationRepeatLoading)) {
        logError(error)

        val pinViewHidden = hidePinView()
        stateViewDialog.showError(childFragmentManager, message, !pinViewHidden)
    }

    fun showLoadingMessage() {
        // Updates the dialog only if it is already expanded, so a loading step never pops up a new
        // dialog.
        if (stateViewDialog.isExpanded()) {
            stateViewDialog.showLoading(
                childFragmentManager,
                getString(R.string.general_CommunicationInProgress)
            )
        }
    }

    /**
     * Both dialogs get the same flag derived from hidePinView. The NFC check decides between the
     * scan prompt and the settings prompt.
     */
    fun showInfoMessage() {
        val pinViewHidden = hidePinView()

        if (DeviceUtils.isNfcAvailable(context)) {
            stateViewDialog.showScan(childFragmentManager, !pinViewHidden)
        } else {
            stateViewDialog.showNfcSettings(childFragmentManager, !pinViewHidden)
        }
    }

    override fun onStateDialogHidden() {

    }

    /**
     * State Functions
     */
    fun showLoading() {
        // The full-screen loading view replaces the content entirely.
        binding.layoutContent.visibility = View.GONE
        binding.stateView.visibility = View.VISIBLE

        binding.stateView.showLoading(getString(R.string.general_CommunicationInProgress))
    }


    /**
     * Returns true only when the full-screen scan view was shown. An expanded dialog gets the
     * dialog prompt and false, and an initialized view model gets no change and false. With NFC
     * unavailable, the full-screen NFC view is shown and false is returned, and its settings
     * button calls openNFCSettings, which then opens the system settings.
     */
    fun showInfo(): Boolean {
        return if (stateViewDialog.isExpanded()) {
            showInfoMessage()

            false
        } else {
            if (viewModel.isInitialized()) {
                //nothing to show once initialized
                false
            } else {
                binding.layoutContent.visibility = View.GONE
                binding.stateView.visibility = View.VISIBLE

                if (DeviceUtils.isNfcAvailable(context)) {
                    binding.stateView.showScan()
                    true
                } else {
                    //no/disabled NFC
                    binding.stateView.showNFCSettings({ openNFCSettings()
                    }) {
                        handler.navigateBack()
                    }

                    false
                }
            }
        }
    }

    /**
     * The first action reopens CAN entry and the second leaves the screen. Visibility of stateView
     * and layoutContent is not changed here.
     */
    fun showCANInfo() {
        binding.stateView.showCANHint({ binding.pinViewBottomSheet.showPinView(
            this,
            PINAction.CAN_VERIFY
        )
        }) { handler.navigateBack() }
    }

    /**
     * The page shows one fixed communication text, whatever the error was; the details go only to
     * the log.
     */
    fun showError(error: Throwable) {
        logError(error)

        binding.layoutContent.visibility = View.GONE
        binding.stateView.visibility = View.VISIBLE
        binding.stateView.showError(getString(R.string.general_error_Communication))
    }

    override fun onCANInfoContinue() {

    }

    /**
     * Returns the sheet's own Boolean. Callers negate it for the dialog flag and backPressed
     * combines it with the dialog result.
     */
    fun hidePinView(): Boolean {
        return binding.pinViewBottomSheet.hidePinView()
    }

    fun backPressed(): Boolean {
        // Both hide calls are made into locals before the test, so the dialog is hidden even when
        // hiding the sheet returns false.
        val pinViewHidden = hidePinView()
        val stateViewHidden = stateViewDialog.hide()
        // True is returned only when both hide calls return true. In any other case the view model
        // is told the PIN entry closed, the scan prompt is restored if the card data never loaded,
        // and false is returned.
        return if (pinViewHidden && stateViewHidden) {
            /**
             * On navigate back from PIN view
             */
            true
        } else {
            viewModel.onPINClosed()

            if (!viewModel.pinStateResultLoaded) {
                showInfo()
            }

            false
        }
    }
}

/*
 * Runs the card signing screen: it shows a scan or NFC-settings prompt, hands each tapped NFC tag
 * to EIDSignViewModel, and reacts to the chain of load states the view model publishes (setup, NFC
 * init, card profile, BOK state, PIN entry, PACE, app selection, KEP verification, signing). Each
 * observer maps Loading, Success and Error onto two views: the PIN bottom sheet and the state
 * view. Errors go through handleError or handlePINError. These either re-prompt with a try count,
 * offer an unsuspend path, or end on an error screen whose button returns an Intent through the
 * handler. The host calls the public methods for tags, back presses and results from the settings
 * and PIN-change screens.
 */
package sk.telvotec.sign.ui.sign

import android.content.Intent
import android.nfc.Tag
import android.nfc.TagLostException
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DeviceUtils
import sk.telvotec.base.utils.common.DialogUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.BOKState
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINActionWithType
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.ui.pinView.PinViewBottomSheet
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINCode
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.data.SignParameters
import sk.telvotec.sign.databinding.FragmentEidGetBinding
import sk.telvotec.sign.di.koinComponent.SignKoinComponent

/**
 * Owns no signing logic itself. Every card operation goes through viewModel, and every exit goes
 * through handler, either navigateBack or returnResult.
 */
internal class EIDSignFragment : BaseFragment<FragmentEidGetBinding, EIDSignHandler>(),
    SignKoinComponent {
    private val viewModel: EIDSignViewModel by viewModel()

    /**
     * Assigned only in newInstance and read in onViewModelReady, so a fragment built without
     * newInstance has no parameters to pass on.
     */
    private var signParameters: SignParameters by notNullParameter()

    /**
     * Ends with showInfo, so the screen opens on either the scan prompt or the NFC settings
     * prompt, depending on whether NFC is available.
     */
    override fun onViewReady() {
        binding.toolbar.txtToolbarTitle.text = getString(R.string.sign_SignData)
        binding.toolbar.btnMenuBack.setOnClickListener { handler.navigateBack() }
        setPinView()
        showInfo()
    }

    /**
     * initLogger runs before setParameters, so the log is cleared and its header written before
     * the view model starts work.
     */
    override fun onViewModelReady() {
        initLogger()
        viewModel.setParameters(signParameters)
    }

    /**
     * Setup, NFC init and card profile share handleInitState. Only their errors change the UI.
     */
    override fun subscribeToData() {
        viewModel.run {
            setupState.observe(this@EIDSignFragment) { handleInitState(it) }
            nfcInitState.observe(this@EIDSignFragment) { handleInitState(it) }
            cardProfileLoadState.observe(this@EIDSignFragment) { handleInitState(it) }
            getBokStateLoadState.observe(this@EIDSignFragment) { handleBokLoadState(it) }
            pinEnteredLoadState.observe(this@EIDSignFragment) { handlePINEnteredLoadState(it) }
            performPACELoadState.observe(this@EIDSignFragment) { handlePerformPACELoadState(it) }
            selectAppLoadState.observe(this@EIDSignFragment) { handleSelectAppLoadState(it) }
            verifyKEPLoadState.observe(this@EIDSignFragment) { handleVerifyKEPLoadState(it) }
            signDataLoadState.observe(this@EIDSignFragment) { handleSignDataState(it) }
        }
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentEidGetBinding = FragmentEidGetBinding.inflate(inflater, container, false)

    /**
     * TagLostException (the card left the NFC field) sends the user back to the scan prompt to tap
     * again. Any other error ends the flow on the error screen.
     */
    private fun handleError(error: Throwable) {
        when (error) {
            is TagLostException -> showInfo()
            else -> showError(error)
        }
    }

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

    private fun handleSelectAppLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showLoading()
            }
            is DataLoadState.Success -> {
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * Chooses the first PIN prompt from the card's BOK state. SUSPENDED, NOT_ACTIVATED and BLOCKED
     * never show the plain PIN entry.
     */
    private fun handleBokLoadState(dataLoadState: DataLoadState<BOKState>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    BOKState.OK -> binding.pinViewBottomSheet.showPinView(
                        this,
                        PINAction.SIGN,
                    )

                    // The state's counter is shown as the remaining tries, so a previously wrong
                    // PIN is reported before the next attempt.
                    BOKState.INVALID -> binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.SIGN,
                        dataLoadState.data.counter,
                    )

                    // hidePinView = false skips hiding the sheet before the suspend screen. That
                    // screen's first button opens the sheet in SIGN_UNSUSPEND mode.
                    BOKState.SUSPENDED -> handleBOKSuspendedError(hidePinView = false)
                    BOKState.NOT_ACTIVATED -> handlePINNotActivatedError(PINType.BOK)
                    BOKState.BLOCKED -> handlePINBlockedError(PINType.BOK)
                }
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * On error, the type is taken to be BOK, so a wrong PIN at this step re-prompts in SIGN mode.
     */
    private fun handlePerformPACELoadState(dataLoadState: DataLoadState<PINActionWithType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showLoading()
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data.pinType) {
                    // A successful PACE reporting CAN leads to the suspend screen. BOK and KEP
                    // advance the sheet to its next step for that type, and NONE closes it.
                    PINType.CAN -> handleBOKSuspendedError()
                    PINType.BOK,
                    PINType.KEP,
                    -> binding.pinViewBottomSheet.goNext(dataLoadState.data.pinAction, dataLoadState.data.pinType)

                    PINType.NONE -> hidePinView()
                    else -> {}
                }
            }
            is DataLoadState.Error -> {
                handlePINError(dataLoadState.error, PINType.BOK)
            }
        }
    }

    /**
     * Success only closes the sheet. The signed result arrives separately through
     * signDataLoadState.
     */
    private fun handleVerifyKEPLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showPinViewLoading()
            }
            is DataLoadState.Success -> {
                hidePinView()
            }
            is DataLoadState.Error -> {
                handlePINError(dataLoadState.error, PINType.KEP)
            }
        }
    }

    private fun handleSignDataState(dataLoadState: DataLoadState<String>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
            }
            is DataLoadState.Success -> {
                showSuccess(dataLoadState.data)
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * Loading switches the state view to communication-in-progress. Success keeps the sheet
     * visible but puts it into its own loading indicator.
     */
    private fun handlePINEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showLoading()
            }
            is DataLoadState.Success -> {
                showPinViewLoading()
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    private fun setPinView() {
        binding.pinViewBottomSheet.setBehavior(binding.pinViewBottomSheet)
        binding.pinViewBottomSheet.setPinViewBottomSheetListener(object :
            PinViewBottomSheet.PinViewBottomSheetListener {
            // context?.let skips the colour change when the fragment is no longer attached.
            // Expanded uses the primary colour with true, and hidden uses white with false.
            override fun onPinViewExpanded(pinAction: PINAction) {
                context?.let {
                    handler.changeSystemColors(ContextCompat.getColor(it, sk.telvotec.base.R.color.eidColorPrimary), true)
                }
            }

            override fun onPinViewHidden(pinAction: PINAction) {
                context?.let {
                    handler.changeSystemColors(ContextCompat.getColor(it, sk.telvotec.base.R.color.white), false)
                }
            }

            // Closing the sheet without a PIN returns to the scan or NFC-settings prompt.
            override fun onPinViewClosed(pinAction: PINAction) {
                showInfo()
            }

            override fun onPinEntered(
                pinAction: PINAction,
                pinType: PINType,
                securePin: SecureString,
            ) {
                // The PIN travels as the SecureString received from the sheet.
                viewModel.onPINEntered(pinAction, pinType, securePin)
            }

            override fun onPinHelp(pinAction: PINAction, pinType: PINType) {
                showCANInfo()
            }

            override fun onPinForgotten(pinAction: PINAction, pinType: PINType) {
                showForgottenPINInfo()
            }

            override fun onPinGDPR(pinAction: PINAction, pinType: PINType) {
                // unused
            }
        })
    }

    /**
     * Example: PINInvalidException with code 2 while the sheet is open shows showError(2). If the
     * sheet is closed, it reopens with that count, in SIGN mode for BOK and KEP_VERIFY for any
     * other type. A wrong CAN passes -1 instead of a count and reopens in SIGN_UNSUSPEND mode.
     */
    private fun handlePINError(error: Throwable, pinType: PINType) {
        if (error is PINInvalidException) {
            val remainingTries = error.code
            if (binding.pinViewBottomSheet.isPINViewOpen()) {
                binding.pinViewBottomSheet.showError(remainingTries)
            } else {
                val pinAction = if (pinType == PINType.BOK) PINAction.SIGN else PINAction.KEP_VERIFY
                binding.pinViewBottomSheet.showPinViewWithError(this, pinAction, remainingTries)
            }
        } else if (error is CANInvalidException) {
            if (binding.pinViewBottomSheet.isPINViewOpen()) {
                binding.pinViewBottomSheet.showError(-1)
            } else {
                binding.pinViewBottomSheet.showPinViewWithError(
                    this,
                    PINAction.SIGN_UNSUSPEND,
                    -1,
                    false,
                    viewModel.showForgottenPINButton(),
                )
            }
        } else if (error is PINSuspendedException) {
            // Only BOK gets the full suspend screen. Every other type is handled as a KEP
            // suspension.
            if (pinType == PINType.BOK) {
                handleBOKSuspendedError()
            } else {
                handleKEPSuspendedError()
            }
        } else if (error is PINBlockedException) {
            handlePINBlockedError(pinType)
        } else if (error is PINNotActivatedException) {
            handlePINNotActivatedError(pinType)
        } else if (error is TagLostException) {
            showInfo()
        } else {
            showError(error)
        }
    }

    /**
     * Keeps the user in the sheet: an open sheet shows the error, and a closed one reopens in
     * KEP_VERIFY mode, each with the value 1.
     */
    private fun handleKEPSuspendedError() {
        if (binding.pinViewBottomSheet.isPINViewOpen()) {
            binding.pinViewBottomSheet.showError(1)
        } else {
            binding.pinViewBottomSheet.showPinViewWithError(
                this,
                PINAction.KEP_VERIFY,
                1,
            )
        }
    }

    /**
     * Builds a new PINBlockedException for BOK or KEP rather than reusing the caught error, so the
     * caller receives the PIN code matching pinType. Any non-BOK type maps to KEP.
     */
    private fun handlePINBlockedError(pinType: PINType) {
        val error: Throwable
        val messageId: Int
        if (pinType == PINType.BOK) {
            error = PINBlockedException(PINCode.BOK)
            messageId = R.string.pin_error_BokBlocked
        } else {
            error = PINBlockedException(PINCode.KEP)
            messageId = R.string.pin_error_KepBlocked
        }
        showErrorAndNavigateBack(error, messageId)
    }

    /**
     * Follows the same pattern as handlePINBlockedError, with the not-activated message and
     * exception.
     */
    private fun handlePINNotActivatedError(pinType: PINType) {
        val error: Throwable
        val messageId: Int
        if (pinType == PINType.BOK) {
            error = PINNotActivatedException(PINCode.BOK)
            messageId = R.string.pin_error_BokNotActivated
        } else {
            error = PINNotActivatedException(PINCode.KEP)
            messageId = R.string.pin_error_KepNotActivated
        }
        showErrorAndNavigateBack(error, messageId)
    }

    /**
     * The suspend screen offers two choices: unsuspend, which reopens the sheet in SIGN_UNSUSPEND
     * mode with the view model's forgotten-PIN flag, or navigate back.
     */
    private fun handleBOKSuspendedError(hidePinView: Boolean = true) {
        if (hidePinView) {
            hidePinView()
        }
        binding.stateView.showSuspend({
            binding.pinViewBottomSheet.showPinView(this, PINAction.SIGN_UNSUSPEND, false, viewModel.showForgottenPINButton())
        }, {
            handler.navigateBack()
        })
    }

    private fun showPinViewLoading() {
        binding.pinViewBottomSheet.showLoading()
    }

    /**
     * Clears earlier logs so each signing session starts from the header. If EIDSign.environment
     * is null, the text "null" is logged.
     */
    private fun initLogger() {
        viewModel.run {
            clearLogs()
            logMessage("----")
            logMessage("Sign")
            logMessage("----")
            logCurrentDatetime()
            logMessage("EIDSignFragment: Device - ${Build.BRAND} ${Build.MODEL}")
            logMessage("EIDSignFragment: Environment - ${EIDSign.environment?.name}")
        }
    }

    /**
     * Triggered by the sheet's help button. The sheet is hidden while the CAN hint shows, and
     * continuing reopens it in SIGN_UNSUSPEND mode.
     */
    private fun showCANInfo() {
        hidePinView()
        binding.stateView.showCANHint({
            binding.pinViewBottomSheet.showPinView(this, PINAction.SIGN_UNSUSPEND, false, viewModel.showForgottenPINButton())
        }, {
            handler.navigateBack()
        })
    }

    private fun showForgottenPINInfo() {
        hidePinView()
        val text = getString(R.string.sign_forgottenPassword_ContinueSigning)
        binding.stateView.showForgottenPINHint({
            // Relies on bokStateResult from the view model already holding the PUK state of the
            // last card read. Only OK opens the new-PIN screen, with the view model's current tag.
            if (viewModel.bokStateResult.pukState == BOKState.OK) {
                handler.openNewPinScreen(NewPinParameters(viewModel.tag))
            } else {
                showPUKError(viewModel.bokStateResult.pukState)
            }
        }, {
            // The second choice returns to normal PIN entry in SIGN mode.
            binding.pinViewBottomSheet.showPinView(this, PINAction.SIGN)
        }, {
            handler.navigateBack()
        }, text)
    }

    /**
     * Returns true when NFC is available and the scan prompt is shown. It returns false when the
     * settings prompt is shown instead. The sheet is hidden in both cases.
     */
    private fun showInfo(): Boolean {
        hidePinView()
        return if (DeviceUtils.isNfcAvailable(context)) {
            binding.stateView.showScan()
            true
        } else {
            binding.stateView.showNFCSettings({
                openNFCSettings()
            }, {
                navigateBack()
            })
            false
        }
    }

    private fun openNFCSettings() {
        // Rechecks NFC first. If it is now on, the scan prompt appears and settings are not
        // opened.
        if (!showInfo()) {
            handler.openNFCSettings()
        }
    }

    /**
     * The result is returned only when the user confirms the success screen. SIGNED_DATA carries
     * the encoded string and may be null.
     */
    private fun showSuccess(signedDataEncoded: String?) {
        hidePinView()
        binding.stateView.showSuccessWithListener(
            message = getString(R.string.sign_SigningSuccessful),
            {
                val returnIntent = Intent()
                returnIntent.putExtra("SIGNED_DATA", signedDataEncoded)
                handler.returnResult(returnIntent)
            },
        )
    }

    private fun showError(error: Throwable) {
        showErrorAndNavigateBack(error)
    }

    /**
     * Logs the error, closes the sheet and shows messageId. Its button returns the error as the
     * serializable extra EXCEPTION through handler.navigateBack.
     */
    private fun showErrorAndNavigateBack(error: Throwable, messageId: Int = R.string.sign_SigningFailed) {
        logError(error)
        hidePinView()
        binding.stateView.showErrorWithListener(
            message = getString(messageId),
            {
                val returnIntent = Intent()
                val bundle = Bundle()
                bundle.putSerializable("EXCEPTION", error)
                returnIntent.putExtras(bundle)
                handler.navigateBack(returnIntent)
            },
        )
    }

    private fun showLoading() {
        binding.stateView.showLoading(getString(R.string.general_CommunicationInProgress))
    }

    /**
     * Its result is what backPressed uses to decide whether the press was consumed.
     */
    private fun hidePinView(): Boolean =
        binding.pinViewBottomSheet.hidePinView()

    private fun navigateBack() {
        handler.navigateBack()
    }

    private fun logError(error: Throwable) {
        viewModel.run {
            logCurrentDatetime()
            logMessage("EIDSignFragment: UI handler error")
            logMessage(error, "EIDSignFragment: UI handler exception")
        }
    }

    private fun showInfoDialog(title: String, message: String) {
        DialogUtils.showMessageDialog(
            title,
            message,
            getString(R.string.general_Ok),
            childFragmentManager,
        )
    }

    /**
     * The title combines the PUK label with its state in brackets. States other than SUSPENDED,
     * NOT_ACTIVATED and BLOCKED return with no dialog.
     */
    private fun showPUKError(pukState: BOKState) {
        val title = when (pukState) {
            BOKState.SUSPENDED -> {
                String.format("%s (%s)", getString(R.string.pinmanagement_Puk), getString(R.string.pinmanagement_state_Suspended))
            }

            BOKState.NOT_ACTIVATED -> {
                String.format("%s (%s)", getString(R.string.pinmanagement_Puk), getString(R.string.pinmanagement_state_Inactive))
            }

            BOKState.BLOCKED -> {
                String.format("%s (%s)", getString(R.string.pinmanagement_Puk), getString(R.string.pinmanagement_state_Blocked))
            }
            else -> return
        }
        val message = getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
        showInfoDialog(title, message)
    }

    /**
     * Called when the user returns from NFC settings, to show the prompt that fits the current NFC
     * availability.
     */
    fun onSettingsChanged() {
        showInfo()
    }

    /**
     * After a PIN change, the scan prompt is shown and the sheet reopens in SIGN mode to enter the
     * new PIN.
     */
    fun onPinChanged() {
        showInfo()
        binding.pinViewBottomSheet.showPinView(this, PINAction.SIGN)
    }

    fun onPinChangeError(error: Throwable?) {
        viewModel.onPinChangeError(error)
    }

    /**
     * Entry point of the card flow for each tapped tag. All results come back through the
     * observers in subscribeToData.
     */
    fun initNfcCommunication(tag: Tag) {
        viewModel.initNfcCommunication(tag)
    }

    /**
     * Returns true when hidePinView reports true, so the host ignores the press. Otherwise it
     * clears the sheet, shows the prompt and returns false, leaving the host to handle back.
     */
    fun backPressed(): Boolean {
        return if (hidePinView()) {
            true
        } else {
            binding.pinViewBottomSheet.clearView()
            showInfo()
            false
        }
    }

    companion object {
        fun newInstance(
            signParameters: SignParameters,
        ): EIDSignFragment {
            // Sets signParameters on the new instance, before any lifecycle callback can read it.
            return EIDSignFragment().apply {
                this.signParameters = signParameters
            }
        }
    }
}

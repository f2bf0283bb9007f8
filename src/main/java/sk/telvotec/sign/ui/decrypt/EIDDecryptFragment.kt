/*
 * Drives decryption of data with an eID card over NFC: it shows the scan or NFC-settings state,
 * asks for the BOK through a PIN bottom sheet and returns either the decrypted data or the
 * exception to the host. The host handler hands the card tag in through initNfcCommunication, and
 * the view model then reports each stage through the LiveData load states observed in
 * subscribeToData. Each handle* method maps one stage's Loading, Success or Error onto the shared
 * stateView and pinViewBottomSheet. PIN entries go back to the view model through the sheet
 * listener. decryptParameters must be set, as newInstance does, before onViewModelReady passes it
 * to the view model.
 */
package sk.telvotec.sign.ui.decrypt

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
import sk.telvotec.sign.data.DecryptParameters
import sk.telvotec.sign.databinding.FragmentEidGetBinding
import sk.telvotec.sign.di.koinComponent.SignKoinComponent

/**
 * Calls on `handler` go to the EIDDecryptHandler type: navigating back with or without a result
 * intent, returning the success result, opening NFC settings or the new-PIN screen, and changing
 * system colors.
 */
internal class EIDDecryptFragment : BaseFragment<FragmentEidGetBinding, EIDDecryptHandler>(), SignKoinComponent {

    companion object {
        /**
         * Sets decryptParameters on a fresh instance, so it is assigned before onViewModelReady
         * reads it.
         */
        fun newInstance(decryptParameters: DecryptParameters) =
            EIDDecryptFragment().apply {
                this.decryptParameters = decryptParameters
            }
    }

    val viewModel: EIDDecryptViewModel by viewModel()
    /**
     * Read once in onViewModelReady and handed to the view model; it must be assigned before then,
     * as newInstance does.
     */
    var decryptParameters by notNullParameter<DecryptParameters>()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentEidGetBinding {
        return FragmentEidGetBinding.inflate(inflater, container, false)
    }

    /**
     * The sheet listener is installed before showInfo puts up the first state, either scan or NFC
     * settings, so sheet events are routed from the start.
     */
    override fun onViewReady() {
        binding.toolbar.apply {
            txtToolbarTitle.text = getString(R.string.decrypt_DecryptData)
            btnMenuBack.setOnClickListener {
                handler.navigateBack()
            }
        }
        setPinView()
        showInfo()
    }

    /**
     * The log is cleared and given its header before the parameters are handed over, so this run's
     * log begins with the header.
     */
    override fun onViewModelReady() {
        initLogger()
        viewModel.setParameters(parameters = decryptParameters)
    }

    /**
     * Every stream is observed with the fragment as lifecycle owner; nfcInitState and
     * cardProfileLoadState share handleInitState because only their errors change the UI.
     */
    override fun subscribeToData() {
        with(viewModel) {
            nfcInitState.observe(this@EIDDecryptFragment) { handleInitState(it) }
            cardProfileLoadState.observe(this@EIDDecryptFragment) { handleInitState(it) }
            getBokStateLoadState.observe(this@EIDDecryptFragment) { handleBokStateLoadState(it) }
            pinEnteredLoadState.observe(this@EIDDecryptFragment) { handlePINEnteredLoadState(it) }
            performPACELoadState.observe(this@EIDDecryptFragment) { handlePerformPACELoadState(it) }
            selectAppLoadState.observe(this@EIDDecryptFragment) { handleSelectAppLoadState(it) }
            decryptDataLoadState.observe(this@EIDDecryptFragment) {
                handleDecryptDataState(it)
            }
        }
    }

    /**
     * Returns true when an open PIN sheet was just closed, so the caller consumes the back press.
     * Otherwise it clears the sheet's input, resets to the scan state and returns false so the
     * caller can close.
     */
    fun backPressed(): Boolean {
        //If PIN view opened, close it and return to root
        return if (hidePinView()) {
            true
        } else {
            //Else, close activity
            binding.pinViewBottomSheet.clearView()
            showInfo()
            false
        }
    }

    /**
     * Loading and Success are ignored, and an error goes through handleError, so a lost tag
     * returns to the scan state.
     */
    fun handleInitState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                //Do nothing
            }
            is DataLoadState.Success -> {
                //Do nothing
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * The PACE result says which secret the card asks for next: CAN leads to the suspended screen,
     * BOK moves the open sheet to the BOK_UNSUSPEND step, and NONE closes the sheet. Errors go to
     * handlePINError rather than handleError so that a wrong PIN or CAN is shown inside the sheet.
     */
    fun handlePerformPACELoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                showLoading()
            }
            is DataLoadState.Success -> {
                // Any other PINType value leaves the UI unchanged.
                when (dataLoadState.data) {
                    PINType.CAN -> {
                        handlePINSuspendedError()
                    }
                    PINType.BOK -> {
                        binding.pinViewBottomSheet.goNext(PINAction.BOK_UNSUSPEND, dataLoadState.data)
                    }
                    PINType.NONE -> {
                        hidePinView()
                    }

                    else -> {
                        //Do nothing
                    }
                }
            }
            is DataLoadState.Error -> {
                handlePINError(dataLoadState.error)
            }
        }
    }

    /**
     * The BOK state decides how the sheet opens. OK opens it for BOK_VERIFY, and INVALID opens it
     * with the card's counter shown. SUSPENDED shows the suspended screen without hiding the
     * sheet. NOT_ACTIVATED and BLOCKED end the flow through showErrorAndNavigateBack with a new
     * exception tagged PINCode.BOK.
     */
    fun handleBokStateLoadState(dataLoadState: DataLoadState<BOKState>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                //Do nothing
            }
            is DataLoadState.Success -> {
                when (dataLoadState.data) {
                    BOKState.OK -> {
                        binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_VERIFY)
                    }
                    BOKState.INVALID -> {
                        binding.pinViewBottomSheet.showPinViewWithError(
                            this,
                            PINAction.BOK_VERIFY,
                            dataLoadState.data.counter
                        )
                    }
                    BOKState.SUSPENDED -> {
                        handlePINSuspendedError(hidePinView = false)
                    }
                    BOKState.NOT_ACTIVATED -> {
                        handlePINNotActivatedError(PINNotActivatedException(PINCode.BOK))
                    }
                    BOKState.BLOCKED -> {
                        handlePINBlockedError(PINBlockedException(PINCode.BOK))
                    }
                    else -> {
                        //Do nothing
                    }
                }
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * Success only swaps the open sheet to its own loading view, so the sheet stays up while the
     * view model carries on with the next stages.
     */
    fun handlePINEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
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

    /**
     * The sheet is hidden as soon as application selection starts loading, so the communication
     * state behind it is visible.
     */
    fun handleSelectAppLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                hidePinView()
            }
            is DataLoadState.Success -> {
                // do nothing
            }
            is DataLoadState.Error -> {
                handleError(dataLoadState.error)
            }
        }
    }

    /**
     * The decrypted string from Success goes to showSuccess, which returns it to the host under
     * "DECRYPTED_DATA".
     */
    fun handleDecryptDataState(dataLoadState: DataLoadState<String>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {
                //Do nothing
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
     * A wrong PIN is shown in place if the sheet is open, or the sheet is reopened for BOK_VERIFY
     * with the error code. A wrong CAN does the same for BOK_UNSUSPEND. Blocked and not-activated
     * errors are replaced with new exceptions tagged PINCode.BOK, so the host receives those
     * rather than the originals. A lost tag returns to the scan state, and anything else ends with
     * the default error.
     */
    fun handlePINError(error: Throwable) {
        when (error) {
            is PINInvalidException -> {
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    //PIN is already opened -> show error
                    binding.pinViewBottomSheet.showError(error.code)
                } else {
                    //PIN is not shown -> show with error
                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.BOK_VERIFY,
                        error.code
                    )
                }
            }
            is CANInvalidException -> {
                if (binding.pinViewBottomSheet.isPINViewOpen()) {
                    binding.pinViewBottomSheet.showError(-1)
                } else {
                    binding.pinViewBottomSheet.showPinViewWithError(
                        this,
                        PINAction.BOK_UNSUSPEND,
                        -1
                    )
                }
            }
            is PINSuspendedException -> {
                handlePINSuspendedError()
            }
            is PINBlockedException -> {
                handlePINBlockedError(PINBlockedException(PINCode.BOK))
            }
            is PINNotActivatedException -> {
                handlePINNotActivatedError(PINNotActivatedException(PINCode.BOK))
            }
            is TagLostException -> {
                showInfo()
            }
            else -> {
                //Default error handler
                showError(error)
            }
        }
    }

    /**
     * A lost tag is not treated as a failure: the user is sent back to scan again. Every other
     * error ends the flow with a result intent.
     */
    fun handleError(error: Throwable) {
        when (error) {
            is TagLostException -> {
                showInfo()
            }
            else -> {
                //Default error handler
                showError(error)
            }
        }
    }

    /**
     * Connects the sheet's events to this fragment: entered PINs go to the view model, the help
     * and forgotten links open hint screens, closing returns to the scan state, and expanding or
     * hiding changes the system colors.
     */
    fun setPinView() {
        binding.pinViewBottomSheet.apply {
            setBehavior(binding.pinViewBottomSheet)
            setPinViewBottomSheetListener(object : PinViewBottomSheet.PinViewBottomSheetListener {
                override fun onPinEntered(
                    pinAction: PINAction,
                    pinType: PINType,
                    securePin: SecureString
                ) {
                    // The PIN stays in a SecureString together with the action and type, so the
                    // view model knows which verification step it answers.
                    viewModel.onPINEntered(pinAction, pinType, securePin)
                }

                override fun onPinHelp(pinAction: PINAction, pinType: PINType) {
                    showCANInfo()
                }

                override fun onPinForgotten(pinAction: PINAction, pinType: PINType) {
                    showForgottenPINInfo()
                }

                override fun onPinGDPR(pinAction: PINAction, pinType: PINType) {
                    //Do nothing
                }

                override fun onPinViewClosed(pinAction: PINAction) {
                    showInfo()
                }

                // context is null once the fragment is detached; the let then skips the color
                // change instead of resolving a color without a context.
                override fun onPinViewExpanded(pinAction: PINAction) {
                    this@EIDDecryptFragment.context?.let {
                        this@EIDDecryptFragment.handler.changeSystemColors(
                            ContextCompat.getColor(it, sk.telvotec.base.R.color.eidColorPrimary),
                            true
                        )
                    }
                }

                // Reverses the expanded-state colors with white and false when the sheet is
                // hidden, again only while a context exists.
                override fun onPinViewHidden(pinAction: PINAction) {
                    this@EIDDecryptFragment.context?.let {
                        this@EIDDecryptFragment.handler.changeSystemColors(
                            ContextCompat.getColor(it, sk.telvotec.base.R.color.white),
                            false
                        )
                    }
                }
            })
        }
    }

    //<editor-fold desc="UI State">
    fun showInfo(): Boolean {
        // Hides the sheet first, then returns true if NFC is on and the scan state is shown, or
        // false if the NFC-settings state is shown instead. openNFCSettings relies on this flag.
        hidePinView()
        if (DeviceUtils.isNfcAvailable(context)) {
            //NFC is available
            binding.stateView.showScan()
            return true
        } else {
            //NFC is not available -> go to Settings
            binding.stateView.showNFCSettings(
                stateListener = {
                    openNFCSettings()
                },
                closeListener = {
                    navigateBack()
                }
            )
        }
        return false
    }

    /**
     * Uses the full-screen state view, unlike showPinViewLoading, which stays inside the sheet.
     */
    fun showLoading() {
        binding.stateView.showLoading(message = getString(R.string.general_CommunicationInProgress))
    }

    fun showPinViewLoading() {
        binding.pinViewBottomSheet.showLoading()
    }

    fun showError(error: Throwable) {
        showErrorAndNavigateBack(error)
    }

    /**
     * Logs the error, hides the sheet and shows the message. Only when the user acts on the error
     * state is the Throwable, which is Serializable, put under "EXCEPTION" and the fragment
     * navigates back with that intent. The default message is the generic decryption failure;
     * blocked and not-activated errors pass their own message.
     */
    fun showErrorAndNavigateBack(error: Throwable, messageResId: Int = R.string.decrypt_DecryptionFailed) {
        logError(error)
        hidePinView()

        binding.stateView.showErrorWithListener(getString(messageResId)) {
            //Create intent with exception and navigate back
            val resultIntent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("EXCEPTION", error)
            resultIntent.putExtras(bundle)
            //Navigate back with result
            handler.navigateBack(resultIntent)
        }
    }

    /**
     * Hides the sheet behind a CAN hint; continuing reopens the sheet for BOK_UNSUSPEND, while
     * closing leaves the screen.
     */
    fun showCANInfo() {
        hidePinView()
        binding.stateView.showCANHint(
            stateListener = {
                binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_UNSUSPEND)
            },
            closeListener = {
                navigateBack()
            }
        )
    }

    /**
     * Continuing from the hint reopens BOK_VERIFY. The state action opens the new-PIN screen with
     * the card tag only when the PUK state cached in bokStateResult is OK; otherwise showPUKError
     * explains why.
     */
    fun showForgottenPINInfo() {
        hidePinView()
        binding.stateView.showForgottenPINHint(
            stateListener = {
                if (viewModel.bokStateResult.pukState == BOKState.OK) {
                    //PUK is available -> navigate to NewPIN screen
                    handler.openNewPinScreen(
                        NewPinParameters(
                            tag = viewModel.tag
                        )
                    )
                } else {
                    //PUK is not available -> show error
                    showPUKError(viewModel.bokStateResult.pukState)
                }
            },
            continueListener = {
                binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_VERIFY)
            },
            closeListener = {
                navigateBack()
            },
            continueText = getString(R.string.decrypt_forgottenPassword_ContinueDecryption)
        )
    }

    /**
     * The parameter shadows the method name; the default hides the sheet, and
     * handleBokStateLoadState passes false.
     */
    fun handlePINSuspendedError(hidePinView: Boolean = true) {
        //Show [PIN] Suspended error
        if (hidePinView) {
            hidePinView()
        }

        binding.stateView.showSuspend(
            stateListener = {
                binding.pinViewBottomSheet.showPinView(
                    this,
                    PINAction.BOK_UNSUSPEND
                )
            },
            closeListener = {
                navigateBack()
            }
        )
    }

    /**
     * Reuses the error-and-return path with the BOK-blocked message, so the host still gets the
     * exception under "EXCEPTION".
     */
    fun handlePINBlockedError(error: Throwable) {
        showErrorAndNavigateBack(error, R.string.pin_error_BokBlocked)
    }

    fun handlePINNotActivatedError(error: Throwable) {
        showErrorAndNavigateBack(error, R.string.pin_error_BokNotActivated)
    }

    /**
     * Suspended, not-activated and blocked PUK states each get a dialog titled with the PUK label
     * followed by the state label in parentheses, all with the same message. OK and INVALID fall
     * to the else branch and show nothing.
     */
    fun showPUKError(pukState: BOKState) {
        when (pukState) {
            BOKState.SUSPENDED -> {
                //Show [PUK] Suspended
                showInfoDialog(
                    String.format(
                        "%s (%s)",
                        getString(R.string.pinmanagement_Puk),
                        getString(R.string.pinmanagement_state_Suspended)
                    ),
                    getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
                )
            }
            BOKState.NOT_ACTIVATED -> {
                //Show [PUK] Not activated
                showInfoDialog(
                    String.format(
                        "%s (%s)",
                        getString(R.string.pinmanagement_Puk),
                        getString(R.string.pinmanagement_state_Inactive)
                    ),
                    getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
                )
            }
            BOKState.BLOCKED -> {
                //Show [PUK] Blocked
                showInfoDialog(
                    String.format(
                        "%s (%s)",
                        getString(R.string.pinmanagement_Puk),
                        getString(R.string.pinmanagement_state_Blocked)
                    ),
                    getString(R.string.pinmanagement_message_ChangeBokAfterActivatingPuk)
                )
            }
            else -> {
                //Do nothing
            }
        }
    }

    /**
     * Shown through childFragmentManager, so the dialog belongs to this fragment rather than the
     * activity.
     */
    fun showInfoDialog(title: String, message: String) {
        DialogUtils.showMessageDialog(
            titleString = title,
            messageString = message,
            buttonString = getString(R.string.general_Ok),
            fragmentManager = childFragmentManager
        )
    }

    /**
     * Returns nothing until the user acts on the success state; then the encoded data goes back
     * through handler.returnResult.
     */
    fun showSuccess(decryptedDataEncoded: String) {
        hidePinView()
        //Show success with listener
        binding.stateView.showSuccessWithListener(
            message = getString(R.string.decrypt_DecryptionSuccessful),
            listener = {
                //Create result intent
                val resultIntent = Intent()
                resultIntent.putExtra("DECRYPTED_DATA", decryptedDataEncoded)

                handler.returnResult(resultIntent)
            }
        )
    }

    /**
     * The returned flag is what backPressed uses to decide whether the press was consumed.
     */
    fun hidePinView(): Boolean {
        return binding.pinViewBottomSheet.hidePinView()
    }

    /**
     * Checks NFC again through showInfo; only when it is still off does the handler open the
     * system settings.
     */
    fun openNFCSettings() {
        if (!showInfo()) {
            handler.openNFCSettings()
        }
    }
    //</editor-fold>

    //<editor-fold desc="Logger">
    fun initLogger() {
        // Clears the previous run's log, then writes a header, the current time, the device brand
        // and model, and the environment name. A null environment renders as "null" in the
        // template.
        with(viewModel) {
            clearLogs()
            logMessage("-------")
            logMessage("Decrypt")
            logMessage("-------")
            logCurrentDatetime()
            logMessage("EIDDecryptFragment: Device - ${Build.BRAND} ${Build.MODEL}")
            logMessage("EIDDecryptFragment: Environment - ${EIDSign.environment?.name}")
        }
    }

    /**
     * Writes a timestamp, a marker line and the Throwable itself, so UI-level failures appear in
     * the same log as the card exchange.
     */
    fun logError(error: Throwable) {
        with(viewModel) {
            logCurrentDatetime()
            logMessage("EIDDecryptFragment: UI handler error")
            logMessage(error, "EIDDecryptFragment: UI handler exception")
        }
    }
    //</editor-fold>

    //<editor-fold desc="Handler">
    fun initNfcCommunication(tag: Tag) {
        // The tag comes from the host. The view model starts the card exchange, and its progress
        // arrives through the load states observed in subscribeToData.
        viewModel.initNfcCommunication(tag)
    }

    /**
     * Called when the user returns from settings, so the NFC check runs again and the matching
     * state is shown.
     */
    fun onSettingsChanged() {
        showInfo()
    }

    /**
     * showInfo hides the sheet, so it has to run before the sheet is reopened. The other order
     * would hide the sheet that was just shown.
     */
    fun onPinChanged() {
        showInfo()
        //Request PIN to decrypt
        binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_VERIFY)
    }

    /**
     * The error may be null; it is passed to the view model unchanged.
     */
    fun onPinChangeError(error: Throwable?) {
        viewModel.onPinChangeError(error)
    }

    /**
     * Leaves without a result intent, unlike the error and success paths.
     */
    fun navigateBack() {
        handler.navigateBack()
    }
    //</editor-fold>
}

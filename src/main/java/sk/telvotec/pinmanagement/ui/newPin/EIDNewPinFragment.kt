/*
 * Drives changing the BOK with the PUK over NFC. It shows either a scan prompt or an NFC-settings
 * prompt, hands the scanned tag to the view model, and reacts to five LiveData streams: NFC init,
 * card profile, PIN entry, PACE and the change result. Each stream either moves a PIN bottom sheet
 * between steps or shows a loading, success or error state. The sheet's listener sends each
 * entered PIN back to the view model, which closes the loop. Errors end by returning an Intent
 * that carries the exception once the user dismisses the error state.
 */
package sk.telvotec.pinmanagement.ui.newPin

import android.content.Intent
import android.nfc.Tag
import android.nfc.TagLostException
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DeviceUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.ui.pinView.PinViewBottomSheet
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotMatchingException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.databinding.FragmentEidNewPinBinding
import sk.telvotec.pinmanagement.di.koinComponent.PinManagementKoinComponent

class EIDNewPinFragment : BaseFragment<FragmentEidNewPinBinding, EIDNewPinHandler>(),
    PinManagementKoinComponent {

    /**
     * Assigned by newInstance right after construction, and read in onViewModelReady, so it must
     * be set before the view model is ready.
     */
    var newPinParameters by notNullParameter<NewPinParameters>()

    val viewModel: EIDNewPinViewModel by viewModel()

    /**
     * When hidePinView reports true, the press is consumed by closing the sheet. Otherwise the
     * screen is reset to the scan or NFC prompt and false is returned so the caller handles back
     * as usual.
     */
    fun backPressed(): Boolean {
        // Try to close pin view bottom sheet first
        if (hidePinView()) {
            return true
        } else {
            showInfo()
        }

        return false
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentEidNewPinBinding.inflate(inflater, container, false)

    /**
     * Loading uses the full-screen state view because the sheet is not open yet. A loaded profile
     * opens the sheet for BOK_CHANGE_WITH_PUK, which starts PIN entry.
     */
    fun handleCardProfileLoadState(dataLoadState: DataLoadState<CardProfileType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> showLoading()
            is DataLoadState.Success -> binding.pinViewBottomSheet.showPinView(
                this,
                PINAction.BOK_CHANGE_WITH_PUK
            )
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    /**
     * Success data names the next PIN to ask for. BOK_NEW or BOK_NEW_CONFIRM advances the sheet to
     * that step, NONE means the change finished, and any other type is ignored. Errors go through
     * handlePINError so PIN exceptions get their own handling.
     */
    fun handleChangeBOKWithPUKLoadState(dataLoadState: DataLoadState<PINType>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> binding.pinViewBottomSheet.showLoading()
            is DataLoadState.Success -> when (dataLoadState.data) {
                PINType.BOK_NEW, PINType.BOK_NEW_CONFIRM -> {
                    binding.pinViewBottomSheet.goNext(
                        PINAction.BOK_CHANGE_WITH_PUK,
                        dataLoadState.data
                    )
                }
                PINType.NONE -> showSuccess()
                else -> {}
            }
            is DataLoadState.Error -> handlePINError(dataLoadState.error)
        }
    }

    /**
     * A lost tag is treated as recoverable and shows the scan prompt again. Every other error ends
     * the flow through showErrorAndNavigateBack.
     */
    fun handleError(error: Throwable) {
        if (error is TagLostException) {
            showInfo()
        } else {
            showError(error)
        }
    }

    /**
     * Only failures of NFC init need a reaction; loading and success leave the screen as it is.
     */
    fun handleInitState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {}
            is DataLoadState.Success -> {}
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    /**
     * Once the view model reports success, the sheet shows its own spinner while the card works.
     */
    fun handlePINEnteredLoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {}
            is DataLoadState.Success -> showPinViewLoading()
            is DataLoadState.Error -> handleError(dataLoadState.error)
        }
    }

    fun handlePINError(error: Throwable) {
        if (error is TagLostException) {
            showInfo()
        } else if (error is PINInvalidException) {
            // The code from the exception is handed to the sheet's showError unchanged.
            val code = error.code
            // If PIN view is already open
            if (binding.pinViewBottomSheet.isPINViewOpen()) {
                binding.pinViewBottomSheet.clearAllViews()
                binding.pinViewBottomSheet.goToStep(0)
                binding.pinViewBottomSheet.showError(code)
            } else {
                binding.pinViewBottomSheet.showPinViewWithError(
                    this,
                    PINAction.BOK_CHANGE_WITH_PUK,
                    code
                )
            }
        } else if (error is PINNotMatchingException) {
            // If PIN view is already open
            if (binding.pinViewBottomSheet.isPINViewOpen()) {
                // On a mismatch only the current view is cleared, not all of them. If the sheet
                // was closed, it is reopened.
                binding.pinViewBottomSheet.clearView()
            } else {
                binding.pinViewBottomSheet.showPinView(this, PINAction.BOK_CHANGE_WITH_PUK)
            }
            // Step 1 is shown again with the fixed value -1 in place of an exception code.
            binding.pinViewBottomSheet.goToStep(1)
            binding.pinViewBottomSheet.showError(-1)
        } else if (error is PINSuspendedException) {
            // Suspended and blocked get their own messages. Any other exception falls back to the
            // default communication message.
            showErrorAndNavigateBack(error, R.string.pinmanagement_error_SuspendedPuk)
        } else if (error is PINBlockedException) {
            showErrorAndNavigateBack(error, R.string.pinmanagement_error_BlockedPuk)
        } else {
            showErrorAndNavigateBack(error)
        }
    }

    /**
     * After PACE succeeds, the sheet moves to the BOK_NEW entry step. PACE errors share the PIN
     * error handling.
     */
    fun handlePerformPACELoadState(dataLoadState: DataLoadState<Boolean>) {
        when (dataLoadState) {
            is DataLoadState.Loading -> showPinViewLoading()
            is DataLoadState.Success -> binding.pinViewBottomSheet.goNext(
                PINAction.BOK_CHANGE_WITH_PUK,
                PINType.BOK_NEW
            )
            is DataLoadState.Error -> handlePINError(dataLoadState.error)
        }
    }

    fun hidePinView(): Boolean {
        return binding.pinViewBottomSheet.hidePinView()
    }

    fun initNfcCommunication(tag: Tag) {
        viewModel.initNfcCommunication(tag)
    }

    fun navigateBack() {
        handler.navigateBack()
    }

    fun onNFCSettingsChanged() {
        showInfo()
    }

    override fun onViewModelReady() {
        // The parameters reach the view model 300 ms after it is ready, posted on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            viewModel.setParameters(newPinParameters)
        }, 300)
    }

    override fun onViewReady() {
        binding.toolbar.txtToolbarTitle.text = getString(R.string.newpin_ChangeBOK)
        binding.toolbar.btnMenuBack.setOnClickListener {
            handler.navigateBack()
        }

        // The sheet listener is attached before showInfo, so it is in place before any sheet call
        // can fire a callback.
        setPinView()
        showInfo()
    }

    fun openNFCSettings() {
        // System NFC settings open only when showInfo reports NFC unavailable. With NFC on, the
        // call just shows the scan prompt.
        if (!showInfo()) {
            handler.openNFCSettings()
        }
    }

    fun setPinView() {
        // The sheet is passed to its own setBehavior, followed by the listener that links it to
        // this fragment.
        binding.pinViewBottomSheet.setBehavior(binding.pinViewBottomSheet)
        binding.pinViewBottomSheet.setPinViewBottomSheetListener(object  : PinViewBottomSheet.PinViewBottomSheetListener{
            override fun onPinEntered(
                pinAction: PINAction,
                pinType: PINType,
                securePin: SecureString
            ) {
                // Every entered PIN, with its action and type, goes to the view model. The results
                // come back through the LiveData streams observed in subscribeToData.
                viewModel.onPINEntered(pinAction, pinType, securePin)
            }

            override fun onPinViewHidden(pinAction: PINAction) {
                // A hidden sheet restores white system colors with the flag false. An expanded
                // sheet switches to the primary color with the flag true.
                context?.let { context ->
                    handler.changeSystemColors(ContextCompat.getColor(context, sk.telvotec.base.R.color.white), false)
                }
            }

            override fun onPinViewClosed(pinAction: PINAction) {
                showInfo()
            }

            override fun onPinViewExpanded(pinAction: PINAction) {
                context?.let { context ->
                    handler.changeSystemColors(ContextCompat.getColor(context, sk.telvotec.base.R.color.eidColorPrimary), true)
                }
            }

            // GDPR, forgotten-PIN and help requests from the sheet are ignored on this screen.
            override fun onPinGDPR(pinAction: PINAction, pinType: PINType) {}

            override fun onPinForgotten(pinAction: PINAction, pinType: PINType) {}

            override fun onPinHelp(pinAction: PINAction, pinType: PINType) {}
        })
    }

    fun showError(error: Throwable) {
        showErrorAndNavigateBack(error)
    }

    fun showErrorAndNavigateBack(
        error: Throwable,
        messageResId: Int = R.string.general_error_Communication,
    ) {
        // The sheet is hidden first so the error state view is not covered.
        hidePinView()

        binding.stateView.showErrorWithListener(getString(messageResId)) {
            val returnIntent = Intent()
            val bundle = Bundle()
            // The Throwable is stored under "EXCEPTION", which works because Throwable is
            // Serializable. Navigation happens only after the user acts on the error state.
            bundle.putSerializable("EXCEPTION", error)
            returnIntent.putExtras(bundle)
            handler.navigateBack(returnIntent)
        }
    }

    fun showInfo(): Boolean {
        var nfcAvailable = true

        // The sheet is always hidden, so any PIN entry in progress is dropped when the prompt is
        // reset.
        hidePinView()

        if (DeviceUtils.isNfcAvailable(context)) {
            binding.stateView.showScan()
        } else {
            nfcAvailable = false
            binding.stateView.showNFCSettings(
                { openNFCSettings() },
                { navigateBack() }
            )
        }

        // Returns true when the scan prompt was shown and false when the NFC-settings prompt was
        // shown instead.
        return nfcAvailable
    }

    fun showLoading() {
        binding.stateView.showLoading(getString(R.string.general_CommunicationInProgress))
    }

    fun showPinViewLoading() {
        binding.pinViewBottomSheet.showLoading()
    }

    fun showSuccess() {
        hidePinView()

        // On success an empty Intent is returned as the result once the user dismisses the success
        // state.
        binding.stateView.showSuccessWithListener(getString(R.string.newpin_success_BokChanged)) {
            val returnIntent = Intent()
            handler.returnResult(returnIntent)
        }
    }

    override fun subscribeToData() {
        // Each stream is observed with the fragment as lifecycle owner and routed to its handler.
        viewModel.nfcInitState.observe(this) { dataLoadState: DataLoadState<Boolean> ->
            handleInitState(dataLoadState)
        }

        viewModel.cardProfileLoadState.observe(this) { dataLoadState ->
            handleCardProfileLoadState(dataLoadState)
        }
        viewModel.pinEnteredLoadState.observe(this) { dataLoadState: DataLoadState<Boolean> ->
            handlePINEnteredLoadState(dataLoadState)
        }
        viewModel.performPACELoadState.observe(this) { dataLoadState: DataLoadState<Boolean> ->
            handlePerformPACELoadState(dataLoadState)
        }
        viewModel.changeBOKWithPUKLoadState.observe(
            this
        ) { dataLoadState ->
            handleChangeBOKWithPUKLoadState(dataLoadState)
        }
    }

    companion object {
        /**
         * Builds the fragment and assigns the parameters that onViewModelReady later passes to the
         * view model.
         */
        fun newInstance(
            newPinParameters: NewPinParameters
        ) =
            EIDNewPinFragment().apply {
                this.newPinParameters = newPinParameters
            }
    }
}

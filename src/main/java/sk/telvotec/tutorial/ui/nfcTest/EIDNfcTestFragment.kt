/*
 * Runs the NFC test screen and shows its progress in a state view. The hosting activity forwards a
 * connected tag to the view model. The fragment observes three of the view model's load states:
 * NFC initialisation, card profile load and the test itself. While loading, the state view shows a
 * progress message. An error shows either the scan prompt or a communication error. When the test
 * succeeds, the state view is hidden and a result animation plays once. If NFC is unavailable, the
 * state view offers the settings or a way back instead of the scan prompt.
 */
package sk.telvotec.tutorial.ui.nfcTest

import android.app.Activity
import android.nfc.Tag
import android.nfc.TagLostException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DeviceUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.tutorial.databinding.FragmentEidNfcTestBinding
import sk.telvotec.tutorial.di.koinComponent.TutorialKoinComponent

class EIDNfcTestFragment : BaseFragment<FragmentEidNfcTestBinding, EIDNfcTestHandler>(), TutorialKoinComponent {

    val viewModel: EIDNfcTestViewModel by viewModel()

    companion object {

        fun newInstance(): EIDNfcTestFragment {
            return EIDNfcTestFragment()
        }
    }

    override fun subscribeToData() {
        viewModel.nfcInitState.observe(this) {
            handleInitState(it)
        }

        viewModel.cardProfileLoadState.observe(this) {
            handleCardProfileLoadState(it)
        }

        viewModel.testLoadState.observe(this) {
            handleTestLoadState(it)
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentEidNfcTestBinding {
        return FragmentEidNfcTestBinding.inflate(inflater, container, false)
    }

    override fun onViewReady() {
        binding.toolbar.txtToolbarTitle.text = getString(R.string.nfctest_TryItOut)
        binding.toolbar.btnMenuBack.setOnClickListener { navigateBack() }
        // In this fragment, Continue is the only path that finishes with RESULT_OK; the other
        // exits use the handler's default cancelled code.
        binding.btnContinue.setOnClickListener {
            handler.navigateBack(Activity.RESULT_OK)
        }
        // The first state shown is the scan prompt, or the NFC settings prompt when NFC is
        // unavailable.
        showInfo()
    }

    fun initNfcCommunication(tag: Tag) {
        viewModel.initNfcCommunication(tag)
    }

    /**
     * Only errors are acted on here; success and loading leave the view as it is.
     */
    fun handleInitState(state: DataLoadState<Boolean>) {
        when (state) {
            is DataLoadState.Error -> {
                handleError(state.error)
            }
            is DataLoadState.Success -> {

            }
            is DataLoadState.Loading -> {

            }
        }
    }

    /**
     * A profile success changes nothing on screen, so the view keeps the progress message until
     * the test state reports an outcome.
     */
    fun handleCardProfileLoadState(state: DataLoadState<CardProfileType>) {
        when (state) {
            is DataLoadState.Error -> {
                handleError(state.error)
            }
            is DataLoadState.Success -> {
            }
            is DataLoadState.Loading -> {
                showLoading()
            }
        }
    }

    fun handleTestLoadState(state: DataLoadState<Boolean>) {
        when (state) {
            is DataLoadState.Error -> {
                handleError(state.error)
            }
            is DataLoadState.Success -> {
                showSuccess()
            }
            is DataLoadState.Loading -> {
                showLoading()
            }
        }
    }

    fun onNFCSettingsChanged() {
        showInfo()
    }

    fun navigateBack() {
        handler.navigateBack()
    }

    fun openNFCSettings() {
        // showInfo returns false only when NFC is unavailable, so the settings open only then.
        // When NFC is available, this call just shows the scan prompt again.
        if (!showInfo()) {
            handler.openNFCSettings()
        }
    }

    fun handleError(error: Throwable) {
        // A lost tag sends the user back to the scan prompt (or the NFC settings prompt) instead
        // of showing an error.
        if (error is TagLostException) {
            showInfo()
        } else {
            showError(error)
        }
    }

    fun showError(error: Throwable) {
        // The throwable is not shown, so every error other than a lost tag displays the same
        // communication message.
        binding.stateView.showError(getString(R.string.general_error_Communication))
    }

    fun showLoading() {
        binding.stateView.showLoading(getString(R.string.general_CommunicationInProgress))
    }

    fun showInfo(): Boolean {
        // Returns true when the scan prompt was shown and false when the settings prompt was shown
        // instead.
        return if (DeviceUtils.isNfcAvailable(context)) {
            binding.stateView.showScan()
            true
        } else {
            // The settings callback goes through openNFCSettings, which checks availability again
            // before asking the handler to open the settings.
            binding.stateView.showNFCSettings({ openNFCSettings() }, { navigateBack() })
            false
        }
    }

    fun showSuccess() {
        binding.stateView.visibility = View.GONE
        binding.layoutContent.visibility = View.VISIBLE

        binding.animNfcTestResult.setAnimation("anim_success.json")
        // Resetting the progress and setting the repeat count to zero make the animation play once
        // from the start on each success.
        binding.animNfcTestResult.progress = 0f
        binding.animNfcTestResult.repeatCount = 0
        binding.animNfcTestResult.playAnimation()

    }
}

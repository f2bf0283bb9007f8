/*
 * Shows one PIN entry step driven by the PINParameters given to newInstance. When the view is
 * ready, it sets the title, an initial error, the input length and the visibility of the help,
 * GDPR and forgotten-PIN buttons. It then forwards each PinView callback to the PinStepListener,
 * tagged with the step's PIN type. The remaining public methods let a caller clear the view, show
 * or hide an error, and start or stop loading once onViewReady has bound the view.
 */
package sk.telvotec.core.ui.pinView

import androidx.annotation.Keep
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import sk.telvotec.base.base.activity.NoHandler
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.core.data.interactors.params.PINParameters
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.databinding.FragmentPinStepBinding
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.common.StringUtils

class PinStepFragment : BaseFragment<FragmentPinStepBinding, NoHandler>() {
    /**
     * Stays null until setPinStepListener is called; until then the view callbacks are dropped.
     */
    internal var pinStepListener: PinStepListener? = null
    /**
     * Must be assigned before onViewReady reads it; newInstance does this.
     */
    var pinParameters: PINParameters by notNullParameter()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPinStepBinding =
        FragmentPinStepBinding.inflate(inflater, container, false)

    override fun onViewReady() {
        // With no context, the title and initial error are skipped, but input length, buttons and
        // the listener are still set.
        val context = context
        if (context != null) {
            binding.pinView.let {
                it.setTitle(StringUtils.getPINTitle(context, pinParameters.pinType))

                // && binds before ||, so the error shows for CAN with counter -1, or for any type
                // with counter above 0. For example, KEP with counter 2 shows it, while CAN with
                // counter 0 does not.
                if (
                    pinParameters.pinType == PINType.CAN && pinParameters.counter == -1 ||
                    pinParameters.counter > 0
                ) {
                    binding.pinView.showErrorMessage(
                        StringUtils.getPINErrorTitle(context, pinParameters.pinType),
                        StringUtils.getPINErrorMessage(context, pinParameters.pinType, pinParameters.counter)
                    )
                }
            }
        }

        when (pinParameters.pinType) {
            // BOK, KEP and CAN types take 6 digits and PUK types take 8; any other type leaves the
            // view's length untouched.
            PINType.BOK,
            PINType.BOK_NEW,
            PINType.BOK_NEW_CONFIRM,
            PINType.KEP,
            PINType.KEP_NEW,
            PINType.KEP_NEW_CONFIRM,
            PINType.CAN -> binding.pinView.setInputLength(6)
            PINType.PUK,
            PINType.PUK_NEW,
            PINType.PUK_NEW_CONFIRM -> binding.pinView.setInputLength(8)
            else -> Unit
        }

        when (pinParameters.pinType == PINType.CAN) {
            // For CAN, only help is shown; the GDPR and forgotten-PIN buttons keep whatever
            // visibility the view already has.
            true -> binding.pinView.setHelpButtonVisibility(View.VISIBLE)
            false -> {
                binding.pinView.setHelpButtonVisibility(View.GONE)

                when (pinParameters.showGDPRButton) {
                    true -> binding.pinView.setGDPRButtonVisibility(View.VISIBLE)
                    false -> binding.pinView.setGDPRButtonVisibility(View.GONE)
                }

                // Forgotten-PIN visibility is decided only for BOK; other types leave it
                // unchanged.
                when (pinParameters.pinType == PINType.BOK) {
                    true -> when (pinParameters.showForgottenPINButton) {
                        true -> binding.pinView.setForgottenPINButtonVisibility(View.VISIBLE)
                        false -> binding.pinView.setForgottenPINButtonVisibility(View.GONE)
                    }
                    false -> Unit
                }
            }
        }

        binding.pinView.setPinViewListener(object : PinView.PinViewListener {
            // The elvis to Unit keeps the override's Unit return type when no listener is set.
            override fun onPinEntered(securePin: SecureString) =
                pinStepListener?.onPinEntered(pinParameters.pinType, securePin) ?: Unit

            override fun onPinForgotten() =
                pinStepListener?.onPinForgotten(pinParameters.pinType) ?: Unit

            override fun onPinGDPR() = pinStepListener?.onPinGDPR(pinParameters.pinType) ?: Unit

            override fun onPinHelp() = pinStepListener?.onPinHelp(pinParameters.pinType) ?: Unit
        })
    }

    fun clearView() = binding.pinView.clearView(true)

    fun hideError() = binding.pinView.hideErrorMessage()

    fun hideLoading() = binding.pinView.stopLoadingAnimation()

    fun setPinStepListener(listener: PinStepListener) {
        this.pinStepListener = listener
    }

    /**
     * The counter goes into the error message text; nothing is shown when the fragment has no
     * context.
     */
    fun showError(counter: Int) {
        val context = context
        if (context != null) {
            binding.pinView.showErrorMessageWithAnimation(
                StringUtils.getPINErrorTitle(context, pinParameters.pinType),
                StringUtils.getPINErrorMessage(context, pinParameters.pinType, counter)
            )
        }
    }

    fun showLoading() = binding.pinView.startLoadingAnimation()

    @Keep
    companion object {
        fun newInstance(pinParameters: PINParameters): PinStepFragment {
            val pinStepFragment = PinStepFragment()
            // The parameters are assigned directly on the new instance rather than passed through
            // a constructor.
            pinStepFragment.pinParameters = pinParameters

            return pinStepFragment
        }
    }
}

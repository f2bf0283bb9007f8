/*
 * A bottom sheet dialog that shows one of several screens (a settings prompt, scan, PIN or CAN
 * hint, loading, success, error) through the state view in its binding, and passes the user's
 * choices to a listener. The listener comes from the parent fragment or else the host activity.
 * Each public show method taking a FragmentManager first stores the state, and the message where
 * there is one, in fields. If the dialog is already added, it redraws the view at once; otherwise
 * it shows the dialog now or after SHOW_DELAY, and onViewReady draws the stored state once the
 * view exists.
 */
package sk.telvotec.core.ui.stateView

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager
import sk.telvotec.base.base.fragment.BaseBottomSheetDialogFragment
import sk.telvotec.core.R
import sk.telvotec.core.databinding.BottomSheetStateBinding

class StateViewDialog : BaseBottomSheetDialogFragment<BottomSheetStateBinding>() {

  @Keep
  companion object {
    /**
     * Milliseconds the delayed show waits before adding the dialog.
     */
    const val SHOW_DELAY = 300L

    /**
     * The arguments are attached to the fragment, but getParameters reads nothing from them.
     */
    fun newInstance(args: Bundle) = StateViewDialog().also {
      it.arguments = args
    }
  }

  /**
   * Callbacks the user's choices in the dialog are passed to; each is called through a null-safe
   * call, so a missing listener ignores them.
   */
  interface StateDialogListener {
    fun openNFCSettings()
    fun openWifiSettings()
    fun openChangePin()
    fun onCANInfoContinue()
    fun onStateDialogHidden()
  }

  /**
   * Message read by onViewReady for the loading, success and error states; the settings, scan and
   * hint states leave the previous value in place.
   */
  @JvmField
  var mMessage: String? = null
  @JvmField
  var mListener: StateDialogListener? = null

  enum class State {
    NFC_SETTINGS,
    WIFI_SETTINGS,
    SCAN,
    FORGOTTEN_PIN,
    CAN_INFO,
    LOADING,
    SUCCESS,
    SUCCESS_HIDE,
    ERROR
  }

  /**
   * State drawn by onViewReady; while it is null, onViewReady draws nothing.
   */
  @JvmField
  var mState: State? = null

  override fun getDialogTheme() = R.style.BottomSheetDialogTheme
  override fun setListeners() {
    // The parent fragment is asked first; if there is none, or that lookup gives null, the
    // activity lookup supplies the listener.
    mListener = if (parentFragment != null) {
      getParentFragmentListener(StateDialogListener::class.java)
    } else {
      null
    } ?: getActivityListener(StateDialogListener::class.java)
  }

  override fun getParameters() {

  }

  override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BottomSheetStateBinding {
    return BottomSheetStateBinding.inflate(inflater, container, false)
  }

  fun isExpanded() = isAdded

  // Returns true when the dialog was not shown and nothing had to be dismissed.
  fun hide(): Boolean {
    // Dismissing returns false, so a true result means only that the dialog was not added at the
    // time of the call.
    return if (isExpanded()) {
      dismiss()
      false
    } else {
      true
    }
  }

  /**
   * The delayed show can come after the screen saved its state, when it left within the delay. The
   * dialog is then added without the state check and appears when the screen comes back.
   */
  private fun showAllowingStateLoss(manager: FragmentManager) {
    if (manager.isStateSaved) {
      manager.beginTransaction().add(this, null).commitAllowingStateLoss()
    } else {
      show(manager, null)
    }
  }

  override fun onViewReady() {
    when (mState) {
      State.NFC_SETTINGS -> showNfcSettings()
      State.WIFI_SETTINGS -> showWifiSettings()
      State.SCAN -> showScan()
      State.FORGOTTEN_PIN -> showForgottenPINInfo()
      State.CAN_INFO -> showCANInfo()
      State.LOADING -> showLoading(mMessage)
      State.SUCCESS -> showSuccess(mMessage)
      State.SUCCESS_HIDE -> showSuccessAndHide(mMessage)
      State.ERROR -> showError(mMessage)
      else -> {}
    }
  }

  /**
   * The state is stored before branching so that both the direct redraw and the later onViewReady
   * see it. In the delayed branch, the runnable checks isAdded again after 300 ms, so a dialog
   * added meanwhile by another call is not added twice, and whatever state was stored last is the
   * one drawn.
   */
  fun showNfcSettings(manager: FragmentManager, showWithDelay: Boolean = false) {
    mState = State.NFC_SETTINGS
    if (isExpanded()) {
      showNfcSettings()
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  /**
   * Same flow as showNfcSettings, with the Wi-Fi state.
   */
  fun showWifiSettings(manager: FragmentManager, showWithDelay: Boolean = false) {
    mState = State.WIFI_SETTINGS
    if (isExpanded()) {
      showWifiSettings()
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  /**
   * Same flow as showNfcSettings; the scan screen has no callbacks.
   */
  fun showScan(manager: FragmentManager, showWithDelay: Boolean = false) {
    mState = State.SCAN
    if (isExpanded()) {
      showScan()
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  fun showForgottenPINInfo(manager: FragmentManager, showWithDelay: Boolean = false) {
    mState = State.FORGOTTEN_PIN
    if (isExpanded()) {
      showForgottenPINInfo()
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  fun showCANInfo(manager: FragmentManager, showWithDelay: Boolean = false) {
    mState = State.CAN_INFO
    if (isExpanded()) {
      showCANInfo()
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  /**
   * The message is stored as well as passed on, because a dialog not yet added draws it later from
   * mMessage in onViewReady.
   */
  fun showLoading(manager: FragmentManager, message: String, showWithDelay: Boolean = false) {
    mState = State.LOADING
    mMessage = message
    if (isExpanded()) {
      showLoading(message)
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  fun showSuccess(manager: FragmentManager, message: String, showWithDelay: Boolean = false) {
    mState = State.SUCCESS
    mMessage = message
    if (isExpanded()) {
      showSuccess(message)
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  /**
   * Same flow as showLoading, but the screen drawn later dismisses itself and notifies the
   * listener.
   */
  fun showSuccessAndHide(manager: FragmentManager, message: String, showWithDelay: Boolean = false) {
    mState = State.SUCCESS_HIDE
    mMessage = message
    if (isExpanded()) {
      showSuccessAndHide(message)
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  fun showError(manager: FragmentManager, message: String, showWithDelay: Boolean = false) {
    mState = State.ERROR
    mMessage = message
    if (isExpanded()) {
      showError(message)
    } else if (showWithDelay) {
      Handler(Looper.getMainLooper()).postDelayed({
        if (!isAdded) {
          showAllowingStateLoss(manager)
        }
      }, SHOW_DELAY)
    } else {
      show(manager, null)
    }
  }

  fun showNfcSettings() {
    // The first lambda is the settings action, the second dismisses the dialog; the action leaves
    // the dialog open.
    binding.stateView.showNFCSettings({
      mListener?.openNFCSettings()
    }, {
      hide()
    })
  }

  // Reuses the NFC settings layout, only the action opens the Wi-Fi settings.
  fun showWifiSettings() {
    binding.stateView.showNFCSettings({
      mListener?.openWifiSettings()
    }, {
      hide()
    })
  }

  private fun showScan() {
    binding.stateView.showScan()
  }

  private fun showForgottenPINInfo() {
    // Confirming opens the PIN change through the listener and then dismisses the dialog; the
    // other choice only dismisses it.
    binding.stateView.showForgottenPINHint({
      mListener?.openChangePin()
      hide()
    }, {
      hide()
    })
  }

  private fun showCANInfo() {
    // Continuing notifies the listener before dismissing, so the listener runs while the dialog is
    // still added.
    binding.stateView.showCANHint({
      mListener?.onCANInfoContinue()
      hide()
    }, {
      hide()
    })
  }

  fun showLoading(message: String?) {
    // A null message is drawn as empty text.
    if (message != null) {
      binding.stateView.showLoading(message)
    } else {
      binding.stateView.showLoading("")
    }
  }

  private fun showSuccess(message: String?) {
    if (message != null) {
      // Both branches differ only in the text; the completion callback dismisses the dialog.
      binding.stateView.showSuccess(message, true) {
        hide()
      }
    } else {
      binding.stateView.showSuccess("", true) {
        hide()
      }
    }
  }

  fun showSuccessAndHide(message: String?) {
    if (message != null) {
      // When the state view's listener fires, the dialog is dismissed first and only then told to
      // onStateDialogHidden, so the callback can show a new state without finding this one still
      // added.
      binding.stateView.showSuccessWithListener(message) {
        hide()
        mListener?.onStateDialogHidden()
      }
    } else {
      binding.stateView.showSuccessWithListener("") {
        hide()
        mListener?.onStateDialogHidden()
      }
    }
  }

  fun showError(message: String?) {
    // As in showSuccess, a null message becomes empty text and the callback dismisses the dialog.
    if (message != null) {
      binding.stateView.showError(message, true) {
        hide()
      }
    } else {
      binding.stateView.showError("", true) {
        hide()
      }
    }
  }

}

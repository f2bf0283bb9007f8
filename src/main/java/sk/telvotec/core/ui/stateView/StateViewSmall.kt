/*
 * A compact status panel that switches between scanning, loading, error, success, hint and
 * settings screens by toggling the visibility of a fixed set of child views inflated once from
 * view__state_small. Each public show method checks currentState, records its new state, cancels
 * both Lottie animations, then sets visibilities, fills texts and wires button callbacks, so the
 * most recent call decides what is on screen. The phone animation plays frame ranges of one
 * tutorial file loaded in init, while the result animation loads an error or success file on each
 * call and plays it once. The two WithListener variants reset currentState to NONE to force a
 * replay, then attach an end listener through setAnimationListener. All calls change views
 * directly, so they belong on the main thread.
 */
package sk.telvotec.core.ui.stateView

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.StateViewType

/**
 * Takes the (Context, AttributeSet) pair that the layout inflater uses when this view is declared
 * in XML; code that builds it directly can pass null for attrs.
 */
class StateViewSmall(
	context: Context,
	attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

	/**
	 * Every show method returns at once if this already equals its state. A repeat call with a new
	 * message or new callbacks is ignored until another state is shown, except from the
	 * listener-based ones, which play again. NONE lets the first call through.
	 */
	var currentState = StateViewType.NONE

	/**
	 * All thirteen view fields are assigned in init right after inflation, so they are set before
	 * any show method can run.
	 */
	lateinit var stateResultIcon: ImageView
	lateinit var stateResulAnimation: LottieAnimationView
	lateinit var stateResultBorder: View
	/**
	 * The title and message pair are shown only by showForgottenPINHint.
	 */
	lateinit var stateResultTitle: TextView
	lateinit var stateResultMessage: TextView
	lateinit var statePhoneAnimation: LottieAnimationView
	/**
	 * Main text line for the CAN hint, error, success, NFC, Wi-Fi and scan states. Loading writes
	 * to stateProgressMessage instead, and the forgotten-PIN hint writes to stateResultTitle and
	 * stateResultMessage.
	 */
	lateinit var statePhoneMessage: TextView
	/**
	 * Visible only in the CAN hint state.
	 */
	lateinit var stateIDCardLayout: RelativeLayout
	lateinit var stateProgressBar: LinearProgressIndicator
	lateinit var stateProgressMessage: TextView
	/**
	 * Parent of both buttons. While it is INVISIBLE the buttons are hidden whatever their own
	 * visibility, so showError and showSuccess leave button visibility alone in their no-button
	 * branch.
	 */
	lateinit var actionsLayout: View
	/**
	 * setOnClickListener replaces the previous listener, so callbacks from an earlier state do not
	 * pile up. A GONE set by showError or showSuccess persists until a later state sets the button
	 * VISIBLE again, which every state showing both buttons does.
	 */
	lateinit var positiveButton: MaterialButton
	lateinit var negativeButton: MaterialButton

	init {
		// With attachToRoot true, the inflated views become children of this layout and the
		// returned root is this view itself.
		val root = LayoutInflater.from(context).inflate(R.layout.view__state_small, this, true)

		stateResultIcon = root.findViewById(R.id.img__state_view_small__result)
		stateResulAnimation = root.findViewById(R.id.anim__state_view_small__result)
		stateResultBorder = root.findViewById(R.id.border__state_view_small__result)
		stateResultTitle = root.findViewById(R.id.txt__state_view_small__title)
		stateResultMessage = root.findViewById(R.id.txt__state_view_small__message_high)
		statePhoneAnimation = root.findViewById(R.id.anim__state_view_small__phone)
		statePhoneMessage = root.findViewById(R.id.txt__state_view_small__message)
		stateIDCardLayout = root.findViewById(R.id.layout__state_view__id_card)
		stateProgressBar = root.findViewById(R.id.progress__state_view_small__phone)
		stateProgressMessage = root.findViewById(R.id.txt__state_view_small__message_low)
		actionsLayout = root.findViewById(R.id.layout__state_view_small__actions)
		positiveButton = root.findViewById(R.id.btn__state_view_small__positive)
		negativeButton = root.findViewById(R.id.btn__state_view_small__negative)

		// The phone animation's frame ranges are used by the scan and loading states
		statePhoneAnimation.setAnimation("anim_tutorial.json")
	}

	/**
	 * The listener fires for each end of stateResulAnimation. Callers must remove it themselves,
	 * as the listener-based show methods do, or it fires again on later plays. A cancelled
	 * animation drops it.
	 */
	private fun setAnimationListener(onAnimationEnd: () -> Unit) {
		// addAnimatorListener appends rather than replaces, so two calls without removal leave two
		// listeners that both run at the next end.
		stateResulAnimation.addAnimatorListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animation: Animator) {}

			// With repeatCount 0, set by showError and showSuccess, this fires once per play.
			override fun onAnimationEnd(animation: Animator) {
				onAnimationEnd.invoke()
			}

			override fun onAnimationCancel(animation: Animator) {
				stateResulAnimation.removeAnimatorListener(this)
			}

			override fun onAnimationRepeat(animation: Animator) {}
		})
	}

	fun showCANHint(
		onPositiveButtonClick: () -> Unit,
		onNegativeButtonClick: () -> Unit
	) {
		if (currentState == StateViewType.CAN_HINT) {
			return
		}
		currentState = StateViewType.CAN_HINT

		// Cancelling both animations first stops a phone loop left from scan or loading, and any
		// unfinished result animation, before this state's views are set.
		stateResulAnimation.cancelAnimation()
		statePhoneAnimation.cancelAnimation()

		stateResultIcon.visibility = View.INVISIBLE
		stateResulAnimation.visibility = View.INVISIBLE
		stateResultBorder.visibility = View.INVISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE
		statePhoneAnimation.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.VISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		stateIDCardLayout.visibility = View.VISIBLE
		actionsLayout.visibility = View.VISIBLE
		positiveButton.visibility = View.VISIBLE
		negativeButton.visibility = View.VISIBLE

		// Only the positive label is set here. No method in this class sets negativeButton text,
		// so it keeps the text the layout gives it.
		statePhoneMessage.text = context.getString(R.string.general_CanInfo)
		positiveButton.text = context.getString(R.string.general_Continue)
		positiveButton.setOnClickListener { onPositiveButtonClick() }
		negativeButton.setOnClickListener { onNegativeButtonClick() }
	}

	@Keep
	fun showError(message: String, showCancel: Boolean = false, onNegativeButtonClick: (() -> Unit)? = null) {
		if (currentState == StateViewType.ERROR) {
			return
		}
		currentState = StateViewType.ERROR

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		statePhoneAnimation.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.VISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.INVISIBLE
		stateResulAnimation.visibility = View.VISIBLE
		stateResultBorder.visibility = View.VISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE

		// Loading the error file on each call replaces whichever composition the result view held.
		// Progress 0 and repeatCount 0 make it start from the first frame and play once.
		stateResulAnimation.setAnimation("anim_error.json")
		stateResulAnimation.progress = 0F
		stateResulAnimation.repeatCount = 0
		stateResulAnimation.playAnimation()

		statePhoneMessage.text = message

		// With showCancel true and a null onNegativeButtonClick, the button still shows but a
		// click does nothing.
		if (showCancel) {
			actionsLayout.visibility = View.VISIBLE
			positiveButton.visibility = View.GONE
			negativeButton.visibility = View.VISIBLE
			negativeButton.setOnClickListener {
				onNegativeButtonClick?.invoke()
			}
		} else {
			actionsLayout.visibility = View.INVISIBLE
		}
	}

	@Keep
	fun showErrorWithListener(message: String, onAnimationEnd: () -> Unit) {
		// An error already shown is played again with this message, so the listener gets its end.
		currentState = StateViewType.NONE
		showError(message)
		// The listener is added after showError has cancelled and restarted the animation, so that
		// cancel cannot drop it and the end of this new play is the one it waits for.
		setAnimationListener {
			onAnimationEnd.invoke()
			// removeAllAnimatorListeners also removes any other animator listener on
			// stateResulAnimation, not just this one.
			stateResulAnimation.removeAllAnimatorListeners()
		}
	}

	fun showForgottenPINHint(
		onPositiveButtonClick: () -> Unit,
		onNegativeButtonClick: () -> Unit
	) {
		if (currentState == StateViewType.FORGOTTEN_PIN_HINT) {
			return
		}
		currentState = StateViewType.FORGOTTEN_PIN_HINT

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		statePhoneAnimation.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.INVISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		stateResulAnimation.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.INVISIBLE
		stateResultBorder.visibility = View.INVISIBLE
		stateResultTitle.visibility = View.VISIBLE
		stateResultMessage.visibility = View.VISIBLE
		actionsLayout.visibility = View.VISIBLE
		positiveButton.visibility = View.VISIBLE
		negativeButton.visibility = View.VISIBLE

		// This state uses the title and message pair instead of statePhoneMessage, which stays
		// INVISIBLE here.
		stateResultTitle.text = context.getString(R.string.general_ForgottenBOKTitle)
		stateResultMessage.text = context.getString(R.string.general_ForgottenBOKText)
		positiveButton.text = context.getString(R.string.general_ForgottenBOKAction)
		positiveButton.setOnClickListener { onPositiveButtonClick() }
		negativeButton.setOnClickListener { onNegativeButtonClick() }
	}

	@Keep
	fun showLoading(message: String, showAnimation: Boolean = true) {
		if (currentState == StateViewType.LOADING) {
			return
		}
		currentState = StateViewType.LOADING

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		stateResulAnimation.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.INVISIBLE
		stateResultBorder.visibility = View.INVISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.INVISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.VISIBLE
		stateProgressMessage.visibility = View.VISIBLE
		actionsLayout.visibility = View.INVISIBLE

		// With showAnimation false, the phone animation stays cancelled and hidden, leaving only
		// the progress bar and its message.
		if (showAnimation) {
			statePhoneAnimation.visibility = View.VISIBLE
			statePhoneAnimation.repeatCount = ValueAnimator.INFINITE
			statePhoneAnimation.repeatMode = ValueAnimator.RESTART
			statePhoneAnimation.progress = 0F
			// Range 114..166 with RESTART loops forward: after frame 166, playback jumps back to
			// 114. The range stays set on statePhoneAnimation, so showScan sets its own range
			// before it plays.
			statePhoneAnimation.setMinAndMaxFrame(114, 166)
			statePhoneAnimation.playAnimation()
		} else {
			statePhoneAnimation.visibility = View.INVISIBLE
		}

		stateProgressMessage.text = message
	}

	@Keep
	fun showNFCSettings(
		onPositiveButtonClick: () -> Unit,
		onNegativeButtonClick: () -> Unit
	) {
		if (currentState == StateViewType.NFC_SETTINGS) {
			return
		}
		currentState = StateViewType.NFC_SETTINGS

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		statePhoneAnimation.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.VISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		stateResulAnimation.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.VISIBLE
		stateResultBorder.visibility = View.VISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE
		actionsLayout.visibility = View.VISIBLE
		positiveButton.visibility = View.VISIBLE
		negativeButton.visibility = View.VISIBLE

		// NFC and Wi-Fi states share one arrangement: icon and border instead of the result
		// animation, statePhoneMessage and both buttons. They differ only in the drawable and
		// strings.
		stateResultIcon.setImageResource(R.drawable.ic_eid_state_error_nfc)
		statePhoneMessage.text = context.getString(R.string.general_error_Nfc)
		positiveButton.text = context.getString(R.string.general_error_NfcSettings)
		positiveButton.setOnClickListener { onPositiveButtonClick() }
		negativeButton.setOnClickListener { onNegativeButtonClick() }
	}

	@Keep
	fun showScan() {
		if (currentState == StateViewType.SCAN) {
			return
		}
		currentState = StateViewType.SCAN

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		stateResulAnimation.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.INVISIBLE
		stateResultBorder.visibility = View.INVISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		statePhoneAnimation.visibility = View.VISIBLE
		statePhoneMessage.visibility = View.VISIBLE
		actionsLayout.visibility = View.INVISIBLE

		statePhoneAnimation.repeatCount = ValueAnimator.INFINITE
		statePhoneAnimation.repeatMode = ValueAnimator.REVERSE
		statePhoneAnimation.progress = 0F
		// Frames 7..41 with REVERSE play forward to 41, then back to 7, and so on. This
		// back-and-forth loop differs from the forward-only loop of showLoading.
		statePhoneAnimation.setMinAndMaxFrame(7, 41)
		statePhoneAnimation.playAnimation()

		statePhoneMessage.text = context.getString(R.string.general_AttachIdCard)
	}

	@Keep
	fun showSuccess(
		message: String,
		showOk: Boolean = false,
		onPositiveButtonClick: (() -> Unit)? = null
	) {
		if (currentState == StateViewType.SUCCESS) {
			return
		}
		currentState = StateViewType.SUCCESS

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		statePhoneAnimation.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.VISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.INVISIBLE
		stateResulAnimation.visibility = View.VISIBLE
		stateResultBorder.visibility = View.VISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE

		stateResulAnimation.setAnimation("anim_success.json")
		stateResulAnimation.progress = 0F
		stateResulAnimation.repeatCount = 0
		stateResulAnimation.playAnimation()

		statePhoneMessage.text = message

		// With showOk true and a null onPositiveButtonClick, the OK button shows but a click does
		// nothing. The negative button is GONE, so only OK remains.
		if (showOk) {
			actionsLayout.visibility = View.VISIBLE
			negativeButton.visibility = View.GONE
			positiveButton.visibility = View.VISIBLE
			positiveButton.text = context.getString(R.string.general_Ok)
			positiveButton.setOnClickListener {
				onPositiveButtonClick?.invoke()
			}
		} else {
			actionsLayout.visibility = View.INVISIBLE
		}
	}

	@Keep
	fun showSuccessWithListener(message: String, onAnimationEnd: () -> Unit) {
		// showOk is false, so no button appears and onAnimationEnd is the caller's only signal to
		// continue. A success already shown is played again.
		currentState = StateViewType.NONE
		showSuccess(message, false)
		// Same order as showErrorWithListener: the listener is attached after showSuccess has
		// cancelled and restarted the animation.
		setAnimationListener {
			onAnimationEnd.invoke()
			stateResulAnimation.removeAllAnimatorListeners()
		}
	}

	@Keep
	fun showWifiSettings(
		onPositiveButtonClick: () -> Unit,
		onNegativeButtonClick: () -> Unit
	) {
		if (currentState == StateViewType.WIFI_SETTINGS) {
			return
		}
		currentState = StateViewType.WIFI_SETTINGS

		statePhoneAnimation.cancelAnimation()
		stateResulAnimation.cancelAnimation()

		statePhoneAnimation.visibility = View.INVISIBLE
		statePhoneMessage.visibility = View.VISIBLE
		stateIDCardLayout.visibility = View.INVISIBLE
		stateProgressBar.visibility = View.INVISIBLE
		stateProgressMessage.visibility = View.INVISIBLE
		stateResulAnimation.visibility = View.INVISIBLE
		stateResultIcon.visibility = View.VISIBLE
		stateResultBorder.visibility = View.VISIBLE
		stateResultTitle.visibility = View.INVISIBLE
		stateResultMessage.visibility = View.INVISIBLE
		actionsLayout.visibility = View.VISIBLE
		positiveButton.visibility = View.VISIBLE
		negativeButton.visibility = View.VISIBLE

		// The visibilities match showNFCSettings, so switching between the two states changes only
		// this drawable, the message and the positive label.
		stateResultIcon.setImageResource(R.drawable.ic_eid_state_error_wifi)
		statePhoneMessage.text = context.getString(R.string.general_error_Internet)
		positiveButton.text = context.getString(R.string.general_error_InternetSettings)
		positiveButton.setOnClickListener { onPositiveButtonClick() }
		negativeButton.setOnClickListener { onNegativeButtonClick() }
	}
}

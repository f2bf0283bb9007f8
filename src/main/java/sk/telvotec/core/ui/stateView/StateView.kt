/*
 * Switches one inflated layout between full-screen states: scanning prompt, loading, error,
 * success, and several prompts with buttons. The main show methods share one pattern. Each returns
 * early when currentState already names its state, records the new state, and cancels both Lottie
 * animations. It then sets the visibility of every child view and fills in texts, click listeners
 * and animations. currentState is the only state shared across calls. setVisibility clears it when
 * the view is hidden, and the listener variants clear it before delegating so their show call
 * always runs again.
 */
package sk.telvotec.core.ui.stateView

import android.animation.Animator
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
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.StateViewType

/**
 * Takes the two-argument constructor that layout inflation calls, so it can be declared in XML;
 * attrs is nullable, so code can also create it with null.
 */
class StateView(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Starts at NONE, so the first call to any show method always runs. Hiding the view and the
     * listener-based show methods set it back to NONE.
     */
    @get:Keep
    var currentState: StateViewType = StateViewType.NONE

    /**
     * Every lateinit child reference below is assigned in init right after inflation, so all of
     * them are set before any show method can run.
     */
    private lateinit var stateResultIcon: ImageView
    /**
     * Plays the result animation for error and success. The file is swapped on each of those
     * calls, and this is the view that setAnimationListener attaches end listeners to.
     */
    private lateinit var stateResulAnimation: LottieAnimationView
    private lateinit var stateResultBorder: View
    private lateinit var stateResultTitle: TextView
    private lateinit var stateResultTitleMessage: TextView
    private lateinit var stateResultMessage: TextView
    /**
     * Loaded once in init. Scan and loading each play only a frame window of that same file.
     */
    private lateinit var statePhoneAnimation: LottieAnimationView
    private lateinit var statePhoneMessage: TextView
    private lateinit var stateIDCardLayout: RelativeLayout
    private lateinit var stateIDCardMessage: TextView
    private lateinit var stateProgressBar: LinearProgressIndicator
    private lateinit var stateProgressMessage: TextView
    /**
     * Holds the buttons. It is GONE for scan, loading, success and an error without cancel.
     */
    private lateinit var actionsLayout: View
    private lateinit var positiveButton: MaterialButton
    /**
     * Only the forgotten-PIN hint makes this second positive button visible; every other state
     * that touches it sets it GONE.
     */
    private lateinit var positiveButton2: MaterialButton
    private lateinit var negativeButton: MaterialButton

    init {
        // With attachToRoot true the layout's views become children of this view and the returned
        // view is this view itself, so the lookups below search those children.
        val view = LayoutInflater.from(context).inflate(R.layout.view__state, this, true)

        stateResultIcon = view.findViewById(R.id.img__state_view__result)
        stateResulAnimation = view.findViewById(R.id.anim__state_view__result)
        stateResultBorder = view.findViewById(R.id.border__state_view__result)
        stateResultTitle = view.findViewById(R.id.txt__state_view__result_title)
        stateResultTitleMessage = view.findViewById(R.id.txt__state_view__result_title_message)
        stateResultMessage = view.findViewById(R.id.txt__state_view__result_message)
        statePhoneAnimation = view.findViewById(R.id.anim__state_view__phone)
        statePhoneMessage = view.findViewById(R.id.txt__state_view__phone_message)
        stateIDCardLayout = view.findViewById(R.id.layout__state_view__id_card)
        stateIDCardMessage = view.findViewById(R.id.txt__state_view__id_card_message)
        stateProgressBar = view.findViewById(R.id.progress__state_view__phone)
        stateProgressMessage = view.findViewById(R.id.txt__state_view__progress_message)
        actionsLayout = view.findViewById(R.id.layout__state_view__actions)
        positiveButton = view.findViewById(R.id.btn__state_view__positive)
        positiveButton2 = view.findViewById(R.id.btn__state_view__positive_2)
        negativeButton = view.findViewById(R.id.btn__state_view__negative)
        // Setting the file here lets showScan and showLoading only pick frames and start playback.
        statePhoneAnimation.setAnimation("anim_tutorial.json")
    }

    /**
     * Adds a listener and never replaces one. Only the end event is passed on. Each call stacks
     * another listener on stateResulAnimation until one of them removes them all; a cancelled
     * animation drops its listener, so it never fires at the end of a later one.
     */
    private fun setAnimationListener(onAnimationEnd: () -> Unit) {
        stateResulAnimation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Do nothing
            }

            override fun onAnimationEnd(animation: Animator) {
                onAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
                stateResulAnimation.removeAnimatorListener(this)
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Do nothing
            }
        })
    }

    /**
     * Hiding this view stops both animations, including the infinite loops from scan and loading.
     * Showing the view again does not restart them, but calling a show method again does, because
     * hiding resets currentState.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // VISIBLE matches no branch, so showing the view again leaves currentState and both
        // animations as they were.
        when (visibility) {
            View.INVISIBLE, View.GONE -> {
                currentState = StateViewType.NONE
                stateResulAnimation.cancelAnimation()
                statePhoneAnimation.cancelAnimation()
            }
        }
    }

    @Keep
    fun showCANHint(
        stateListener: () -> Unit,
        closeListener: () -> Unit
    ) {
        // A repeat call in the same state returns before any listener is set, so lambdas passed
        // the second time are ignored and the first call's lambdas stay attached.
        if (currentState == StateViewType.CAN_HINT) {
            return
        }

        currentState = StateViewType.CAN_HINT

        // Cancelling stops any infinite scan or loading loop. It also fires onAnimationCancel on
        // listeners from setAnimationListener, which removes them.
        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        // Every child's visibility is written in each show method, so the result does not depend
        // on the previous state. INVISIBLE keeps a view's space in the layout, while GONE gives it
        // up.
        stateResultIcon.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.INVISIBLE
        stateResultBorder.visibility = View.INVISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.INVISIBLE
        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.VISIBLE
        stateIDCardMessage.visibility = View.VISIBLE
        actionsLayout.visibility = View.VISIBLE
        positiveButton.visibility = View.VISIBLE
        positiveButton2.visibility = View.GONE
        negativeButton.visibility = View.VISIBLE

        // The CAN hint reuses the ID-card layout and shares it with showSuspend; the two differ
        // only in this message string.
        stateIDCardMessage.text = context.getString(R.string.general_CanInfo)
        positiveButton.text = context.getString(R.string.general_Continue)
        // setOnClickListener keeps one listener per button, so this replaces whatever an earlier
        // state set on the same button.
        positiveButton.setOnClickListener { stateListener() }
        negativeButton.setOnClickListener { closeListener() }
    }

    @Keep
    fun showError(message: String,
                  showCancel: Boolean = false,
                  listener: (() -> Unit)? = null) {
        
        // While an error is shown, a call returns here unchanged. For example, showError("A")
        // followed by showError("B") still shows "A".
        if (currentState == StateViewType.ERROR) {
            return
        }

        // The state is recorded before the views change, so any later showError call returns at
        // the guard above until the state changes or the view is hidden.
        currentState = StateViewType.ERROR

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        stateResultIcon.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.VISIBLE
        stateResultBorder.visibility = View.VISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.VISIBLE

        // With showCancel only the negative button is shown. A null listener leaves it as a button
        // whose click does nothing.
        if (showCancel) {
            actionsLayout.visibility = View.VISIBLE
            positiveButton.visibility = View.GONE
            positiveButton2.visibility = View.GONE
            negativeButton.visibility = View.VISIBLE
            negativeButton.setOnClickListener { listener?.invoke() }
        } else {
            // Without showCancel the whole action row is GONE, and any listener passed in is never
            // used.
            actionsLayout.visibility = View.GONE
        }

        // Loading the file and setting progress 0 restarts from the first frame. repeatCount 0
        // plays it once, so onAnimationEnd fires after a single play, which showErrorWithListener
        // relies on.
        stateResulAnimation.apply {
            setAnimation("anim_error.json")
            progress = 0.0f
            repeatCount = 0
            playAnimation()
        }
        stateResultMessage.text = message
    }

    @Keep
    fun showErrorWithListener(
        message: String,
        listener: () -> Unit
    ) {
        // An error already shown is played again with this message, so the listener below gets
        // the end of that play.
        currentState = StateViewType.NONE
        // The defaults apply here: showCancel is false, so this variant shows no buttons and
        // reports only through the end listener.
        showError(message)

        // The listener is added just after showError started playback. The end event only arrives
        // once that play finishes, so it is still received.
        setAnimationListener {
            listener()
            // Removing every listener after the callback keeps this one, and any stacked earlier
            // ones, from firing again at the end of a later error or success play.
            stateResulAnimation.removeAllAnimatorListeners()
        }
    }

    @Keep
    fun showForgottenPINHint(
        stateListener: () -> Unit,
        continueListener: () -> Unit,
        closeListener: () -> Unit,
        continueText: String
    ) {
        // As in the other hints, a repeat call keeps the first call's three listeners and
        // continueText.
        if (currentState == StateViewType.FORGOTTEN_PIN_HINT) {
            return
        }

        currentState = StateViewType.FORGOTTEN_PIN_HINT

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        stateResultIcon.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.INVISIBLE
        stateResultBorder.visibility = View.INVISIBLE
        // This is the only state that shows the title pair instead of the single result message,
        // together with all three buttons.
        stateResultTitle.visibility = View.VISIBLE
        stateResultTitleMessage.visibility = View.VISIBLE
        stateResultMessage.visibility = View.INVISIBLE
        actionsLayout.visibility = View.VISIBLE
        positiveButton.visibility = View.VISIBLE
        positiveButton2.visibility = View.VISIBLE
        negativeButton.visibility = View.VISIBLE

        stateResultTitle.text = context.getString(R.string.general_ForgottenBOKTitle)
        stateResultTitleMessage.text = context.getString(R.string.general_ForgottenBOKText)
        positiveButton.text = context.getString(R.string.general_ForgottenBOKAction)
        // The second button's label comes from the caller, while the other labels come from string
        // resources.
        positiveButton2.text = continueText
        positiveButton.setOnClickListener { stateListener() }
        positiveButton2.setOnClickListener { continueListener() }
        negativeButton.setOnClickListener { closeListener() }
    }

    @Keep
    fun showLoading(message: String, showAnimation: Boolean = true) {
        // The message is not refreshed on a repeat call. For example, showLoading("A") followed by
        // showLoading("B") still shows "A", unless the view was hidden in between.
        if (currentState == StateViewType.LOADING) {
            return
        }

        currentState = StateViewType.LOADING

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        stateResulAnimation.visibility = View.INVISIBLE
        stateResultIcon.visibility = View.INVISIBLE
        stateResultBorder.visibility = View.INVISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        // The progress bar is only made visible here; nothing in this class sets a progress value
        // on it.
        stateProgressBar.visibility = View.VISIBLE
        stateProgressMessage.visibility = View.VISIBLE
        actionsLayout.visibility = View.GONE

        // When showAnimation is false the phone animation, already cancelled above, just stays
        // hidden next to the progress bar.
        if (showAnimation) {
            statePhoneAnimation.apply {
                visibility = View.VISIBLE
                // INFINITE with RESTART loops frames 114 to 166, jumping back to 114 each time. It
                // runs until another show method or hiding the view cancels it.
                repeatCount = LottieDrawable.INFINITE
                repeatMode = LottieDrawable.RESTART
                progress = 0.0f
                setMinAndMaxFrame(114, 166)
                playAnimation()
            }
        } else {
            statePhoneAnimation.visibility = View.INVISIBLE
        }

        stateProgressMessage.text = message
    }

    @Keep
    fun showNFCSettings(
        stateListener: () -> Unit,
        closeListener: () -> Unit
    ) {
        // A repeat call keeps the listeners from the first call.
        if (currentState == StateViewType.NFC_SETTINGS) {
            return
        }

        currentState = StateViewType.NFC_SETTINGS

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.INVISIBLE
        // The NFC prompt uses a static icon in place of the result animation, so no end listener
        // can fire in this state.
        stateResultIcon.visibility = View.VISIBLE
        stateResultBorder.visibility = View.VISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.VISIBLE
        actionsLayout.visibility = View.VISIBLE
        positiveButton.visibility = View.VISIBLE
        positiveButton2.visibility = View.GONE
        negativeButton.visibility = View.VISIBLE

        // The icon, message and button label all come from resources, so this state has no
        // caller-supplied text.
        stateResultIcon.setImageResource(R.drawable.ic_eid_state_error_nfc)
        stateResultMessage.text = context.getString(R.string.general_error_Nfc)
        positiveButton.text = context.getString(R.string.general_error_NfcSettings)
        positiveButton.setOnClickListener { stateListener() }
        negativeButton.setOnClickListener { closeListener() }
    }

    @Keep
    fun showScan() {
        // showScan takes no arguments, so a repeat call has nothing new to apply and simply
        // returns.
        if (currentState == StateViewType.SCAN) {
            return
        }

        currentState = StateViewType.SCAN

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        stateResultIcon.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.INVISIBLE
        stateResultBorder.visibility = View.INVISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        statePhoneAnimation.visibility = View.VISIBLE
        statePhoneMessage.visibility = View.VISIBLE
        actionsLayout.visibility = View.GONE

        statePhoneAnimation.apply {
            // REVERSE with INFINITE plays frames 7 to 41 and then 41 back to 7, repeating without
            // end.
            repeatCount = LottieDrawable.INFINITE
            repeatMode = LottieDrawable.REVERSE
            progress = 0.0f
            setMinAndMaxFrame(7, 41)
            playAnimation()
        }

        // The prompt text is fixed from resources.
        statePhoneMessage.text = context.getString(R.string.general_AttachIdCard)
    }

    @Keep
    fun showSuccess(message: String) {
        // As with showError, a second call while SUCCESS is shown keeps the first message;
        // showSuccessWithListener works around this by clearing the state first.
        if (currentState == StateViewType.SUCCESS) {
            return
        }

        currentState = StateViewType.SUCCESS

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        stateResultIcon.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.VISIBLE
        stateResultBorder.visibility = View.VISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.VISIBLE

        // Success shows no buttons, so the only way to continue from it is the end listener in
        // showSuccessWithListener.
        actionsLayout.visibility = View.GONE

        // The animation plays once from frame 0, so it ends once, which the end listener depends
        // on.
        stateResulAnimation.apply {
            setAnimation("anim_success.json")
            progress = 0.0f
            repeatCount = 0
            playAnimation()
        }

        stateResultMessage.text = message
    }

    @Keep
    fun showSuccessWithListener(
        message: String,
        listener: () -> Unit
    ) {
        // Forcing NONE means showSuccess never returns early here. For example, showSuccess("A")
        // then showSuccessWithListener("B", f) shows "B" and calls f after the replay ends.
        currentState = StateViewType.NONE
        showSuccess(message)

        // Same rule as showErrorWithListener: a success already shown is played again, and the
        // listener removes all listeners once it fires.
        setAnimationListener {
            listener()
            stateResulAnimation.removeAllAnimatorListeners()
        }
    }

    @Keep
    fun showSuspend(
        stateListener: () -> Unit,
        closeListener: () -> Unit
    ) {
        // A repeat call keeps the first call's listeners.
        if (currentState == StateViewType.SUSPEND) {
            return
        }

        currentState = StateViewType.SUSPEND

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        stateResultIcon.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.INVISIBLE
        stateResultBorder.visibility = View.INVISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.INVISIBLE
        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        // This is the same view set as showCANHint; only the message string differs.
        stateIDCardLayout.visibility = View.VISIBLE
        stateIDCardMessage.visibility = View.VISIBLE
        actionsLayout.visibility = View.VISIBLE
        positiveButton.visibility = View.VISIBLE
        positiveButton2.visibility = View.GONE
        negativeButton.visibility = View.VISIBLE

        stateIDCardMessage.text = context.getString(R.string.pin_error_BokSuspendedWithMessage)
        positiveButton.text = context.getString(R.string.general_Continue)
        positiveButton.setOnClickListener { stateListener() }
        negativeButton.setOnClickListener { closeListener() }
    }

    @Keep
    fun showWifiSettings(
        onPositiveButtonClick: () -> Unit,
        onNegativeButtonClick: () -> Unit
    ) {
        // A repeat call keeps the first call's two listeners.
        if (currentState == StateViewType.WIFI_SETTINGS) {
            return
        }

        currentState = StateViewType.WIFI_SETTINGS

        stateResulAnimation.cancelAnimation()
        statePhoneAnimation.cancelAnimation()

        statePhoneAnimation.visibility = View.INVISIBLE
        statePhoneMessage.visibility = View.INVISIBLE
        stateIDCardLayout.visibility = View.INVISIBLE
        stateIDCardMessage.visibility = View.INVISIBLE
        stateProgressBar.visibility = View.INVISIBLE
        stateProgressMessage.visibility = View.INVISIBLE
        stateResulAnimation.visibility = View.INVISIBLE
        // Like the NFC prompt, this shows a static icon with a resource message and one settings
        // button.
        stateResultIcon.visibility = View.VISIBLE
        stateResultBorder.visibility = View.VISIBLE
        stateResultTitle.visibility = View.INVISIBLE
        stateResultTitleMessage.visibility = View.INVISIBLE
        stateResultMessage.visibility = View.VISIBLE
        actionsLayout.visibility = View.VISIBLE
        positiveButton.visibility = View.VISIBLE
        positiveButton2.visibility = View.GONE
        negativeButton.visibility = View.VISIBLE

        stateResultIcon.setImageResource(R.drawable.ic_eid_state_error_wifi)
        stateResultMessage.text = context.getString(R.string.general_error_Internet)
        positiveButton.text = context.getString(R.string.general_error_InternetSettings)
        // These lambdas are invoked from the click listeners, so each button click calls the
        // current lambda once.
        positiveButton.setOnClickListener { onPositiveButtonClick() }
        negativeButton.setOnClickListener { onNegativeButtonClick() }
    }
}

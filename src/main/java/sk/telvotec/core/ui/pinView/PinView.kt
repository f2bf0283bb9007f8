/*
 * Runs a numeric PIN pad whose keypad clicks build up a SecureString and redraw up to eight dot
 * views, filling the first N to match the digits entered. The constructor inflates the layout,
 * binds the child views and then wires the click handlers, so every lateinit field is set before
 * any handler can run. setInputLength sets how many digits are required, shows or hides the dots
 * and rebuilds the looping pulse animation that start/stopLoadingAnimation control. Help,
 * forgotten-PIN, GDPR and OK events go to one optional PinViewListener, and OK reports only when
 * the PIN has exactly the required length. The error methods show title and message text, and the
 * animated variant also shakes the dots and then clears the entry.
 */
package sk.telvotec.core.ui.pinView

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.text.SpannableString
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import sk.telvotec.core.R
import sk.telvotec.core.secureString.SecureString
import sk.telvotec.core.utils.helpers.AnimationHelper

/**
 * Reusable PIN input view component. Set views's input length trough
 * setInputLength() method. Set listener to listen for PIN value or user events (forgotten, help, gdpr). Dynamically
 * show error message and animate state trough showErrorMessage() and showErrorMessageWithAnimation() methods.
 */
class PinView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * Used only by showPinViewInputError to shake the dot row.
     */
    private val animationHelper: AnimationHelper = AnimationHelper(context)

    // Interface listener
    private var listener: PinViewListener? = null

    // UI objects
    private lateinit var titleView: TextView
    /**
     * Bound in initViews from the inflated layout; touching any of these before the init block has
     * run throws because they are lateinit.
     */
    private lateinit var btnForgottenPIN: MaterialButton
    private lateinit var btnKeyboardHelp: MaterialButton
    private lateinit var errorView: LinearLayout
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    /**
     * Dots 1 to 8 are handled by position, so at most eight digits can ever be shown as filled.
     */
    private lateinit var pinViewInput1: View
    private lateinit var pinViewInput2: View
    private lateinit var pinViewInput3: View
    private lateinit var pinViewInput4: View
    private lateinit var pinViewInput5: View
    private lateinit var pinViewInput6: View
    private lateinit var pinViewInput7: View
    private lateinit var pinViewInput8: View
    private lateinit var pinViewInputLayout: LinearLayout
    private lateinit var btnKeyboard0: View
    private lateinit var btnKeyboard1: View
    private lateinit var btnKeyboard2: View
    private lateinit var btnKeyboard3: View
    private lateinit var btnKeyboard4: View
    private lateinit var btnKeyboard5: View
    private lateinit var btnKeyboard6: View
    private lateinit var btnKeyboard7: View
    private lateinit var btnKeyboard8: View
    private lateinit var btnKeyboard9: View
    private lateinit var btnKeyboardBack: View
    private lateinit var btnKeyboardOk: View
    /**
     * setButtonOKEnabled toggles the enabled state of this background and of the label, not of
     * btnKeyboardOk, which carries the click listener.
     */
    private lateinit var btnKeyboardOkBackground: View
    private lateinit var btnKeyboardOkText: TextView
    private lateinit var btnKeyboardGDPR: TextView

    // Item scale animation properties
    private var scaleAnimator: ValueAnimator? = null
    /**
     * Checked at the top of getScaleAnimator, where a non-null value is returned in place of a new
     * per-dot animator.
     */
    private var dotAnimator: ValueAnimator? = null
    /**
     * One pulse animator per visible dot, indexed by dot position (0 is the first dot). It is
     * rebuilt by initScaleAnimator and read by index from the master animator's update listener.
     */
    private val scaleAnimators: MutableList<Animator> = ArrayList()
    private val minScale = 1.0f
    private val maxScale = 1.2f
    /**
     * Length of one full sweep of the master animator. Each dot's scale-up gets this value divided
     * by the required length, e.g. 1000 / 6 = 166 ms with integer division.
     */
    private val animationDuration = 1000L

    // Dynamic PIN input length
    private var inputLengthRequired = 6

    // Secure PIN string object
    private val securePin = SecureString()

    /**
     * Order matters: initViews must assign the lateinit fields before setViews reads them.
     * setViewsVisibility is not called here, so scaleAnimator stays null and the dots keep their
     * layout visibility until setInputLength is called.
     */
    init {
        // attachToRoot is true, so the inflated layout becomes this ConstraintLayout's child and
        // the returned view is this layout itself.
        val view = LayoutInflater.from(context).inflate(R.layout.view__pin, this, true)
        initViews(view)
        setViews()
    }

    /**
     * Looks up every child by id in the inflated layout. A missing id leaves findViewById
     * returning null, which fails at this assignment because the fields are non-null types.
     */
    fun initViews(view: View) {
        titleView = view.findViewById(R.id.txt__pin_view__title)
        btnKeyboardHelp = view.findViewById(R.id.btn__keyboard__help)
        btnForgottenPIN = view.findViewById(R.id.btn__keyboard__forgotten_pin)
        errorView = view.findViewById(R.id.layout__pin_view__error)
        errorTitle = view.findViewById(R.id.txt__pin_view__error_title)
        errorMessage = view.findViewById(R.id.txt__pin_view__error_message)
        pinViewInputLayout = view.findViewById(R.id.pin_view__input_layout)
        pinViewInput1 = view.findViewById(R.id.pin_view__input_1)
        pinViewInput2 = view.findViewById(R.id.pin_view__input_2)
        pinViewInput3 = view.findViewById(R.id.pin_view__input_3)
        pinViewInput4 = view.findViewById(R.id.pin_view__input_4)
        pinViewInput5 = view.findViewById(R.id.pin_view__input_5)
        pinViewInput6 = view.findViewById(R.id.pin_view__input_6)
        pinViewInput7 = view.findViewById(R.id.pin_view__input_7)
        pinViewInput8 = view.findViewById(R.id.pin_view__input_8)
        btnKeyboard0 = view.findViewById(R.id.btn_keyboard_0)
        btnKeyboard1 = view.findViewById(R.id.btn_keyboard_1)
        btnKeyboard2 = view.findViewById(R.id.btn_keyboard_2)
        btnKeyboard3 = view.findViewById(R.id.btn_keyboard_3)
        btnKeyboard4 = view.findViewById(R.id.btn_keyboard_4)
        btnKeyboard5 = view.findViewById(R.id.btn_keyboard_5)
        btnKeyboard6 = view.findViewById(R.id.btn_keyboard_6)
        btnKeyboard7 = view.findViewById(R.id.btn_keyboard_7)
        btnKeyboard8 = view.findViewById(R.id.btn_keyboard_8)
        btnKeyboard9 = view.findViewById(R.id.btn_keyboard_9)
        btnKeyboardBack = view.findViewById(R.id.btn_keyboard_back)
        btnKeyboardOk = view.findViewById(R.id.btn_keyboard_ok)
        btnKeyboardOkBackground = view.findViewById(R.id.btn_keyboard_ok_background)
        btnKeyboardOkText = view.findViewById(R.id.txt_btn_keyboard_ok)
        btnKeyboardGDPR = view.findViewById(R.id.btn__keyboard__gdpr)
    }

    /**
     * Wires all click handlers once. Each handler reads listener and securePin when clicked, so a
     * listener set later is still used.
     */
    fun setViews() {
        // [Help] button
        btnKeyboardHelp.paintFlags = btnKeyboardHelp.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The listener is nullable; clicks before setPinViewListener are dropped silently.
        btnKeyboardHelp.setOnClickListener {
            listener?.onPinHelp()
        }

        // [Forgot PIN] button
        btnForgottenPIN.paintFlags = btnForgottenPIN.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnForgottenPIN.setOnClickListener {
            listener?.onPinForgotten()
        }

        // Keyboard buttons
        btnKeyboard0.setOnClickListener { addNumber("0") }
        btnKeyboard1.setOnClickListener { addNumber("1") }
        btnKeyboard2.setOnClickListener { addNumber("2") }
        btnKeyboard3.setOnClickListener { addNumber("3") }
        btnKeyboard4.setOnClickListener { addNumber("4") }
        btnKeyboard5.setOnClickListener { addNumber("5") }
        btnKeyboard6.setOnClickListener { addNumber("6") }
        btnKeyboard7.setOnClickListener { addNumber("7") }
        btnKeyboard8.setOnClickListener { addNumber("8") }
        btnKeyboard9.setOnClickListener { addNumber("9") }
        btnKeyboardBack.setOnClickListener { removeNumber() }

        // Because btnKeyboardOk itself is never disabled, this length check is what stops a short
        // PIN from being reported. The error is hidden before the listener gets the view's own
        // securePin instance, so later clearView calls act on the same object the listener holds.
        btnKeyboardOk.setOnClickListener {
            if (securePin.size == inputLengthRequired) {
                hideErrorMessage()
                listener?.onPinEntered(securePin)
            }
        }
        btnKeyboardGDPR.paintFlags = btnKeyboardGDPR.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnKeyboardGDPR.setOnClickListener {
            listener?.onPinGDPR()
        }
        // Starts with OK shown as disabled because securePin is empty at this point.
        setButtonOKEnabled(false)
    }

    /**
     * Set input length for PIN verification
     *
     * @param inputLength INT required input length for PIN verification
     */
    @Keep
    fun setInputLength(inputLength: Int) {
        // Stored before setViewsVisibility runs, because that method and initScaleAnimator both
        // read the new length.
        inputLengthRequired = inputLength
        setViewsVisibility()
    }

    /**
     * Hide or show "Help" button
     *
     * @param visibility Button visibility state
     */
    @Keep
    fun setHelpButtonVisibility(visibility: Int) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE.
        btnKeyboardHelp.visibility = visibility
    }

    /**
     * Hide or show "Forgotten PIN" button
     *
     * @param visibility Button visibility state
     */
    @Keep
    fun setForgottenPINButtonVisibility(visibility: Int) {
        btnForgottenPIN.visibility = visibility
    }

    /**
     * Hide or show "GDPR" button
     *
     * @param visibility Button visibility state
     */
    @Keep
    fun setGDPRButtonVisibility(visibility: Int) {
        btnKeyboardGDPR.visibility = visibility
    }

    private fun setButtonOKEnabled(isEnabled: Boolean) {
        btnKeyboardOkBackground.isEnabled = isEnabled
        btnKeyboardOkText.isEnabled = isEnabled
    }

    /**
     * Dot k is visible only when the required length is at least k. Example: length 4 shows dots 1
     * to 4 and hides dots 5 to 8 with GONE. The pulse animators are then rebuilt so their count
     * matches the visible dots.
     */
    fun setViewsVisibility() {
        pinViewInput1.visibility = if (inputLengthRequired >= 1) View.VISIBLE else GONE
        pinViewInput2.visibility = if (inputLengthRequired >= 2) View.VISIBLE else GONE
        pinViewInput3.visibility = if (inputLengthRequired >= 3) View.VISIBLE else GONE
        pinViewInput4.visibility = if (inputLengthRequired >= 4) View.VISIBLE else GONE
        pinViewInput5.visibility = if (inputLengthRequired >= 5) View.VISIBLE else GONE
        pinViewInput6.visibility = if (inputLengthRequired >= 6) View.VISIBLE else GONE
        pinViewInput7.visibility = if (inputLengthRequired >= 7) View.VISIBLE else GONE
        pinViewInput8.visibility = if (inputLengthRequired >= 8) View.VISIBLE else GONE
        initScaleAnimator()
    }

    /**
     * Animate input length field
     */
    @Keep
    fun startLoadingAnimation() {
        // Does nothing until setInputLength has created scaleAnimator, because of the safe call.
        scaleAnimator?.start()
    }

    /**
     * Stop animation input length field
     */
    @Keep
    fun stopLoadingAnimation() {
        // Cancels only the master sweep; a dot pulse that is already running is left to finish on
        // its own.
        scaleAnimator?.cancel()
    }

    /**
     * Add 1 number to PIN object string and fill the input views
     *
     * @param number STRING number to be added to secure PIN object
     */
    fun addNumber(number: String) {
        // Once the PIN reaches the required length, further digit taps are ignored.
        if (securePin.size == inputLengthRequired) return
        securePin.append(number)
        // Redraws the dots and recomputes whether OK looks enabled.
        fillInputLayout()
    }

    /**
     * Remove last number from PIN object and fill the input view
     */
    fun removeNumber() {
        // An empty PIN ignores the back key, so removeLast is never called on zero digits.
        if (securePin.size == 0) return
        securePin.removeLast()
        // When this empties the PIN, fillInputLayout takes its size-0 branch, which also hides the
        // error message.
        fillInputLayout()
    }

    /**
     * Set title to PIN view
     *
     * @param title SpannableString value to be set
     */
    @Keep
    fun setTitle(title: SpannableString) {
        titleView.text = title
    }

    /**
     * Show specific error message
     *
     * @param title   STRING error title
     * @param message STRING error message
     */
    @Keep
    fun showErrorMessage(title: String?, message: String?) {
        // TextUtils.isEmpty treats null and "" alike, so either one hides the title row instead of
        // showing a blank line.
        if (TextUtils.isEmpty(title)) {
            errorTitle.visibility = GONE
        } else {
            errorTitle.visibility = VISIBLE
            errorTitle.text = title
        }
        if (TextUtils.isEmpty(message)) {
            errorMessage.visibility = GONE
        } else {
            errorMessage.visibility = VISIBLE
            errorMessage.text = message
        }
        // The container is shown even when both title and message are empty.
        errorView.visibility = VISIBLE
    }

    /**
     * Show specific error message with input views animation
     *
     * @param title   STRING error title
     * @param message STRING error message
     */
    @Keep
    fun showErrorMessageWithAnimation(title: String?, message: String?) {
        // The loading pulse is stopped first so the dots are not scaling while they turn red and
        // shake.
        stopLoadingAnimation()
        // The text below is the same as in showErrorMessage. This call adds the red dots and the
        // shake.
        showPinViewInputError()
        if (TextUtils.isEmpty(title)) {
            errorTitle.visibility = GONE
        } else {
            errorTitle.visibility = VISIBLE
            errorTitle.text = title
        }
        if (TextUtils.isEmpty(message)) {
            errorMessage.visibility = GONE
        } else {
            errorMessage.visibility = VISIBLE
            errorMessage.text = message
        }
        errorView.visibility = VISIBLE
    }

    /**
     * Hide error message view
     */
    @Keep
    fun hideErrorMessage() {
        // Hides only the container; the title and message text and their visibilities stay as last
        // set.
        errorView.visibility = GONE
    }

    /**
     * Animate wrong PIN input animation
     */
    fun showPinViewInputError() {
        // All eight dots, hidden ones included, switch to the error background.
        pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_error)
        pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_error)
        // The callback clears the PIN and the dots with hideError false, so the error text that
        // was just shown stays visible.
        animationHelper.shakeView(pinViewInputLayout) { clearView(false) }
    }

    /**
     * Set PIN view listener
     *
     * @param listener PINViewListener listener for listening for PIN view events
     */
    @Keep
    fun setPinViewListener(listener: PinViewListener) {
        // Replaces any earlier listener; only one receiver is kept.
        this.listener = listener
    }

    /**
     * Display input view with filled inputs
     */
    fun fillInputLayout() {
        // Fills the first size dots and empties the rest. Example: with size 3, dots 1 to 3 get
        // bg_pin_input and dots 4 to 8 get bg_pin_input_empty, even where a dot is hidden. A size
        // above 8 matches no branch and leaves the backgrounds as they were.
        when (securePin.size) {
            // Zero digits routes to clearView(true), which also stops the loading pulse and hides
            // the error message.
            0 -> clearView(true)
            1 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            2 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            3 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            4 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            5 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            6 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            7 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
            }
            8 -> {
                pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input)
                pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input)
            }
        }
        // OK looks enabled only at exactly the required length. With length 4, size 3 gives false
        // and size 4 gives true.
        setButtonOKEnabled(securePin.size == inputLengthRequired)
    }

    /**
     * Clear input view entries
     *
     * @param hideError BOOLEAN whether to hide the error message view or not
     */
    @Keep
    fun clearView(hideError: Boolean) {
        // Resets the PIN held by this view. The listener may still hold a reference to this same
        // SecureString from onPinEntered.
        securePin.remove()
        // Stops the master sweep so a cleared entry does not keep pulsing.
        stopLoadingAnimation()
        pinViewInput1.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput2.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput3.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput4.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput5.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput6.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput7.setBackgroundResource(R.drawable.bg_pin_input_empty)
        pinViewInput8.setBackgroundResource(R.drawable.bg_pin_input_empty)
        // false is used by the shake callback so the error stays on screen; true is used when the
        // PIN is emptied by typing.
        if (hideError) hideErrorMessage()
        // Any clear leaves a PIN that is too short, so OK is shown as disabled.
        setButtonOKEnabled(false)
    }

    /**
     * Builds one pulse per visible dot, then a master animator that steps through dot indexes and
     * starts each pulse in turn, giving a wave across the row.
     */
    fun initScaleAnimator() {
        // Old animators still refer to the same dot views, so they are dropped before the list is
        // refilled.
        scaleAnimators.clear()
        if (inputLengthRequired >= 1) {
            scaleAnimators.add(getScaleAnimator(pinViewInput1))
        }
        if (inputLengthRequired >= 2) {
            scaleAnimators.add(getScaleAnimator(pinViewInput2))
        }
        if (inputLengthRequired >= 3) {
            scaleAnimators.add(getScaleAnimator(pinViewInput3))
        }
        if (inputLengthRequired >= 4) {
            scaleAnimators.add(getScaleAnimator(pinViewInput4))
        }
        if (inputLengthRequired >= 5) {
            scaleAnimators.add(getScaleAnimator(pinViewInput5))
        }
        if (inputLengthRequired >= 6) {
            scaleAnimators.add(getScaleAnimator(pinViewInput6))
        }
        if (inputLengthRequired >= 7) {
            scaleAnimators.add(getScaleAnimator(pinViewInput7))
        }
        if (inputLengthRequired >= 8) {
            scaleAnimators.add(getScaleAnimator(pinViewInput8))
        }
        // Cancels the previous master animator so it cannot keep firing into the rebuilt list
        // after it is replaced.
        if (scaleAnimator != null) scaleAnimator!!.cancel()
        // With a linear interpolator the integer value walks 0, 1, … up to the required length
        // over one duration. Example: length 4 and 1000 ms hold each index for about 250 ms.
        scaleAnimator = ValueAnimator.ofInt(0, inputLengthRequired)
        // Start the scale animation of each input in turn
        scaleAnimator?.addUpdateListener { valueAnimator: ValueAnimator ->
            // A dot whose pulse is still running is not started again on the next frame.
            if (valueAnimator.animatedValue != inputLengthRequired && !scaleAnimators[(valueAnimator.animatedValue as Int)].isStarted) {
                // The final value equals the required length, which is one past the last list
                // index, so the check above skips it rather than indexing past the end.
                scaleAnimators[(valueAnimator.animatedValue as Int)].start()
            }
        }
        scaleAnimator?.repeatMode = ValueAnimator.RESTART
        // Repeats until stopLoadingAnimation cancels it or clearView runs.
        scaleAnimator?.repeatCount = ValueAnimator.INFINITE
        scaleAnimator?.duration = animationDuration
        scaleAnimator?.interpolator = LinearInterpolator()
    }

    /**
     * Each pulse captures its own view and writes the same value to scaleX and scaleY, growing
     * from 1.0 to 1.2.
     */
    fun getScaleAnimator(view: View): Animator {
        if (dotAnimator != null) return dotAnimator!!
        val dotScaleUp = ValueAnimator.ofFloat(minScale, maxScale)
        dotScaleUp.addUpdateListener { valueAnimator: ValueAnimator ->
            view.scaleX = valueAnimator.animatedValue as Float
            view.scaleY = valueAnimator.animatedValue as Float
        }
        // With repeatCount 1 and REVERSE, one pulse takes twice this time. Example: length 6 gives
        // 166 ms up and 166 ms back to 1.0. Only dots that exist reach this point, so the divisor
        // is at least 1 here.
        dotScaleUp.duration = animationDuration / inputLengthRequired
        dotScaleUp.repeatCount = 1
        dotScaleUp.repeatMode = ValueAnimator.REVERSE
        dotScaleUp.interpolator = LinearInterpolator()
        return dotScaleUp
    }

    /**
     * Callbacks are fired from the click handlers in setViews. onPinEntered is called only when
     * the PIN has exactly the required length.
     */
    interface PinViewListener {
        /**
         * Triggered when pin is entered
         *
         * @param securePin pin entered
         */
        fun onPinEntered(securePin: SecureString)

        /**
         * Triggered when PIN help button is clicked
         */
        fun onPinHelp()

        /**
         * Triggered when PIN GDPR button is clicked
         */
        fun onPinGDPR()

        /**
         * Triggered when PIN forgotten button is clicked
         */
        fun onPinForgotten()
    }
}

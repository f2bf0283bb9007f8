/*
 * Hosts the PIN entry bottom sheet: a ConstraintLayout that inflates a non-swipeable ViewPager2 of
 * PIN steps, a dot indicator and a close button. setBehavior must run before any show, hide or
 * state check, because pinViewBehavior is lateinit and every one of those methods reads it.
 * showPinView builds a PinStepPagerAdapter for one PINAction, stores that action in
 * openedPinAction and expands the sheet. Step pages report back through PinStepListener, and each
 * callback is passed on to the registered PinViewBottomSheetListener, tagged with openedPinAction.
 * goNext maps the next PINType to a page index, while errors, loading and clearing go to whichever
 * page fragment is found by tag in the stored fragmentManager.
 */
package sk.telvotec.core.ui.pinView

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import sk.telvotec.base.utils.helpers.setCurrentItem
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString

class PinViewBottomSheet(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), PinStepListener {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var pinStepPagerIndicator: WormDotsIndicator
    private lateinit var pinStepPager: ViewPager2
    private lateinit var btnClose: View
    /**
     * Set from the child fragment manager of the fragment given to showPinView. Before the first
     * show it is uninitialized, so reading it throws, and that exception is caught in getStepPage
     * and getCurrentStepPage, which then return null.
     */
    private lateinit var fragmentManager: FragmentManager
    private lateinit var pinStepPagerAdapter: PinStepPagerAdapter
    private lateinit var pinViewBehavior: BottomSheetBehavior<View>
    private var listener: PinViewBottomSheetListener? = null
    /**
     * Stays NONE until the first show, and keeps the last opened action after hiding, so
     * onPinViewHidden reports the action that was just open.
     */
    private var openedPinAction: PINAction = PINAction.NONE

    init {
        // With attachToRoot set to true, inflate returns this layout itself, so the lookups below
        // search the inflated children.
        val rootView =
            LayoutInflater.from(context).inflate(R.layout.bottom_sheet__pin, this, true)
        initViews(rootView)
    }

    private fun initViews(rootView: View) {
        rootLayout = rootView.findViewById(R.id.root_layout)
        pinStepPagerIndicator = rootView.findViewById(R.id.pin_step_pager_indicator)
        pinStepPager = rootView.findViewById(R.id.pin_step_pager)
        btnClose = rootView.findViewById(R.id.btn_close)
    }

    /**
     * The given view must have a BottomSheetBehavior, or BottomSheetBehavior.from throws. It also
     * wires the close button and locks the pager, so none of that is active until this is called.
     */
    fun setBehavior(view: View) {
        setViews(view)
    }

    private fun setViews(rootView: View) {
        pinViewBehavior = BottomSheetBehavior.from(rootView).apply {
            isDraggable = false
            // Starting hidden lets the first showPinView or setPage pass its STATE_HIDDEN check.
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_HIDDEN -> {
                            // Reached after closePinView, hidePinView or swapPinView, so listeners
                            // get onPinViewHidden on every route to the hidden state.
                            listener?.onPinViewHidden(pinAction = openedPinAction)
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            // The sheet never rests collapsed: any collapse is turned into a hide,
                            // which then reaches the STATE_HIDDEN branch above.
                            pinViewBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        }
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            listener?.onPinViewExpanded(pinAction = openedPinAction)
                        }
                        else -> {
                        }
                    }
                }
            })
        }
        btnClose.setOnClickListener {
            closePinView()
        }
        // With swiping off, the page changes only through setPage, goNext or goToStep.
        pinStepPager.isUserInputEnabled = false
    }

    fun setPinViewBottomSheetListener(listener: PinViewBottomSheetListener) {
        this.listener = listener
    }

    /**
     * If the bottom sheet is hidden, creates a [pinStepPagerAdapter] for [pinAction],
     * sets it to the [pinStepPager], sets up the [pinStepPagerIndicator] and expands the bottom sheet.
     */
    fun showPinView(
        fragment: Fragment,
        pinAction: PINAction,
        canBeCancelled: Boolean = false,
        showForgottenButton: Boolean = true
    ) {
        // Does nothing unless the sheet is fully hidden, so a call while it is expanded or still
        // animating is ignored and the current adapter stays.
        if (pinViewBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            fragmentManager = fragment.childFragmentManager
            openedPinAction = pinAction
            // The GDPR button is shown when the PIN entry can be cancelled.
            pinStepPagerAdapter =
                PinStepPagerAdapter(fragment, this, openedPinAction, showGDPRButton = canBeCancelled, showForgottenPINButton = showForgottenButton)
            pinStepPager.adapter = pinStepPagerAdapter
            setStepPagerIndicator()
            pinViewBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun showPinViewWithError(
        fragment: Fragment,
        pinAction: PINAction,
        code: Int,
        canBeCancelled: Boolean = false,
        showForgottenButton: Boolean = true
    ) {
        if (pinViewBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            fragmentManager = fragment.childFragmentManager
            openedPinAction = pinAction
            pinStepPagerAdapter =
                PinStepPagerAdapter(fragment, this, openedPinAction, code, canBeCancelled, showForgottenButton)
            pinStepPager.adapter = pinStepPagerAdapter
            setStepPagerIndicator()
            pinViewBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Close previously opened PIN action and open a new one.
     */
    fun swapPinView(fragment: Fragment, pinAction: PINAction) {
        hidePinView()
        // The 500 ms delay lets the hide finish first. If the sheet is not yet STATE_HIDDEN when
        // this runs, showPinView ignores the call. The new view always uses the default flags: not
        // cancellable, with the forgotten button shown.
        Handler(Looper.getMainLooper()).postDelayed({
            showPinView(fragment, pinAction)
        }, 500)
    }

    /**
     * Close the Pin View Bottom Sheet. Notifies the [listener] and calls [hidePinView] to hide the bottom sheet.
     */
    fun closePinView(): Boolean {
        // The current page is cleared and the listener told before the hide, so onPinViewClosed
        // always comes before onPinViewHidden.
        clearView()
        listener?.onPinViewClosed(pinAction = openedPinAction)
        // Returns false when an expanded sheet was actually hidden, and true when there was
        // nothing expanded to hide.
        return hidePinView()
    }

    /**
     * Hides the loading and, if the bottom sheet is expanded, hides it and returns false.
     * Otherwise returns true.
     */
    fun hidePinView(): Boolean {
        hideLoading()
        // Only STATE_EXPANDED counts. A sheet that is settling or dragging stays as it is, and the
        // method returns true.
        return if (pinViewBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            pinViewBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            false
        } else {
            true
        }
    }

    /**
     * Clear the views of the second and third pages of [pinStepPager].
     */
    fun clearAllViews() {
        // Page 0 is left untouched. A page whose fragment has not been created yet is skipped
        // through the null result.
        getStepPage(page = 1)?.clearView()
        getStepPage(page = 2)?.clearView()
    }

    /**
     * Clear actual view of the current page of [pinStepPager].
     */
    fun clearView() {
        getCurrentStepPage()?.clearView()
    }

    /**
     * Get current page fragment of type [PinStepFragment] from [fragmentManager].
     */
    private fun getCurrentStepPage(): PinStepFragment? {
        // A fragment with that tag but of another type throws on the cast. Like a missing
        // fragmentManager, that exception is caught and turned into null, so callers do nothing.
        try {
            // ViewPager2's FragmentStateAdapter tags its fragments with "f" + item id
            return fragmentManager.findFragmentByTag("f" + pinStepPager.currentItem) as PinStepFragment?
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Get page fragment of type [PinStepFragment] at specific [page] from [fragmentManager].
     */
    fun getStepPage(page: Int): PinStepFragment? {
        try {
            return fragmentManager.findFragmentByTag("f$page") as PinStepFragment?
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Set the [pinStepPager] to a specific [position].
     */
    private fun setPage(position: Int) {
        // A hidden sheet jumps straight to the page and then expands. An open one moves through
        // the setCurrentItem extension with 500.
        if (pinViewBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            pinStepPager.currentItem = position
            pinViewBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            pinStepPager.setCurrentItem(position, 500)
        }
    }

    /**
     * Unlike setPage, this neither checks nor changes the sheet state.
     */
    fun goToStep(step: Int) {
        pinStepPager.currentItem = step
    }

    /**
     * Set the [pinStepPagerIndicator] attached to [pinStepPager].
     */
    fun setStepPagerIndicator() {
        pinStepPagerIndicator.attachTo(pinStepPager)
        // Only the actions that goNext maps to several pages show dots. NONE and any other action
        // hide the indicator.
        pinStepPagerIndicator.visibility = when (openedPinAction) {
            PINAction.BOK_CHANGE,
            PINAction.BOK_CHANGE_WITH_PUK,
            PINAction.BOK_UNSUSPEND,
            PINAction.BOK_UNBLOCK,
            PINAction.KEP_CHANGE,
            PINAction.PUK_CHANGE,
            PINAction.SIGN,
            PINAction.SIGN_UNSUSPEND -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Set [pinStepPager] to a page based on [nextPinAction] and
     * the PIN's [pinType], then hide the loading.
     */
    fun goNext(nextPinAction: PINAction, pinType: PINType) {
        // Example: SIGN_UNSUSPEND with KEP gives page 2 and with BOK gives page 1, so the order
        // there is CAN, BOK, KEP. A pair with no match, such as BOK_UNSUSPEND with BOK_NEW, gives
        // null and leaves the page unchanged.
        when (nextPinAction) {
            PINAction.BOK_CHANGE -> {
                when (pinType) {
                    PINType.BOK -> 0
                    PINType.BOK_NEW -> 1
                    PINType.BOK_NEW_CONFIRM -> 2
                    else -> null
                }
            }
            PINAction.BOK_CHANGE_WITH_PUK -> {
                when (pinType) {
                    PINType.PUK -> 0
                    PINType.BOK_NEW -> 1
                    PINType.BOK_NEW_CONFIRM -> 2
                    else -> null
                }
            }
            PINAction.BOK_UNSUSPEND -> {
                when (pinType) {
                    PINType.CAN -> 0
                    PINType.BOK -> 1
                    else -> null
                }
            }
            PINAction.BOK_UNBLOCK -> {
                when (pinType) {
                    PINType.PUK -> 0
                    PINType.BOK_NEW -> 1
                    PINType.BOK_NEW_CONFIRM -> 2
                    else -> null
                }
            }
            PINAction.KEP_CHANGE -> {
                when (pinType) {
                    PINType.KEP -> 0
                    PINType.KEP_NEW -> 1
                    PINType.KEP_NEW_CONFIRM -> 2
                    else -> null
                }
            }
            PINAction.PUK_CHANGE -> {
                when (pinType) {
                    PINType.PUK -> 0
                    PINType.PUK_NEW -> 1
                    PINType.PUK_NEW_CONFIRM -> 2
                    else -> null
                }
            }
            PINAction.SIGN -> {
                when (pinType) {
                    PINType.BOK -> 0
                    PINType.KEP -> 1
                    else -> null
                }
            }
            PINAction.SIGN_UNSUSPEND -> {
                when (pinType) {
                    PINType.CAN -> 0
                    PINType.KEP -> 2
                    PINType.BOK -> 1
                    else -> null
                }
            }
            else -> null
        }?.let {
            setPage(position = it)
        }
        // Runs even when no page matched, so the loading state is cleared on every goNext call.
        hideLoading()
    }

    /**
     * Shows an error on the current page with the given [code] (retries left).
     */
    fun showError(code: Int) {
        // Has no effect when no current page fragment is found, for example before the first show.
        getCurrentStepPage()?.showError(code)
    }

    fun hideError() {
        getCurrentStepPage()?.hideError()
    }

    /**
     * Shows a loading animation on the current page.
     */
    fun showLoading() {
        getCurrentStepPage()?.showLoading()
    }

    fun hideLoading() {
        getCurrentStepPage()?.hideLoading()
    }

    /**
     * Forwards the entered PIN to the [listener] together with the [openedPinAction].
     */
    override fun onPinEntered(pinType: PINType, securePin: SecureString) {
        // The action sent is the one from the last showPinView or showPinViewWithError, not one
        // carried by the page.
        listener?.onPinEntered(pinAction = openedPinAction, pinType, securePin)
    }

    /**
     * GDPR button pressed on a step page.
     */
    override fun onPinGDPR(pinType: PINType) {
        listener?.onPinGDPR(pinAction = openedPinAction, pinType)
    }

    /**
     * Forgotten PIN button pressed on a step page.
     */
    override fun onPinForgotten(pinType: PINType) {
        listener?.onPinForgotten(pinAction = openedPinAction, pinType)
    }

    /**
     * Help button pressed on a step page.
     */
    override fun onPinHelp(pinType: PINType) {
        listener?.onPinHelp(pinAction = openedPinAction, pinType)
    }

    /**
     * Check if [pinViewBehavior.state][BottomSheetBehavior.getState]
     * is [BottomSheetBehavior.STATE_EXPANDED].
     */
    fun isPINViewOpen(): Boolean {
        // A sheet that is settling or being dragged reports false here.
        return pinViewBehavior.state == BottomSheetBehavior.STATE_EXPANDED
    }

    interface PinViewBottomSheetListener {

        @Keep
        fun onPinViewClosed(pinAction: PINAction)

        @Keep
        fun onPinViewExpanded(pinAction: PINAction)

        @Keep
        fun onPinViewHidden(pinAction: PINAction)

        @Keep
        fun onPinEntered(pinAction: PINAction, pinType: PINType, securePin: SecureString)

        @Keep
        fun onPinGDPR(pinAction: PINAction, pinType: PINType)

        @Keep
        fun onPinForgotten(pinAction: PINAction, pinType: PINType)

        @Keep
        fun onPinHelp(pinAction: PINAction, pinType: PINType)

    }

}

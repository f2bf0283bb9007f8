/*
 * Turns a PINAction into a ViewPager2 sequence of PIN entry pages. getItemCount fixes how many
 * steps the action has, and createFragment builds PINParameters for the page at a given position
 * and wraps them in a PinStepFragment wired to the shared listener. The two methods must agree:
 * every position below getItemCount needs a branch in createFragment. In every multi-step flow,
 * only position 0 receives the retries-left counter. Only BOK-type steps get the forgotten-PIN
 * flag, while every step gets the GDPR flag.
 */
package sk.telvotec.core.ui.pinView

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import sk.telvotec.core.data.interactors.params.PINAction
import sk.telvotec.core.data.interactors.params.PINParameters
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.eidexceptions.UnexpectedException

/**
 * Holds the settings shared by all pages of one PIN flow; the flow is chosen by pinAction. The
 * counter defaults to -2 and is passed unchanged to single-step flows and to the first step of
 * multi-step flows.
 */
class PinStepPagerAdapter(
    fragment: Fragment,
    val listener: PinStepListener,
    val pinAction: PINAction,
    val counter: Int = -2, // Retries left
    val showGDPRButton: Boolean,
    val showForgottenPINButton: Boolean
) : FragmentStateAdapter(fragment) {
    /**
     * The when is an exhaustive expression over PINAction, so adding an enum value without a
     * branch here stops compilation. The counts returned must match the positions that
     * createFragment distinguishes for the same action.
     */
    override fun getItemCount(): Int {
        return when (pinAction) {
            // These are single-page flows. NONE is in this group, but createFragment rejects it
            // with UnexpectedException, so its one page can never be built.
            PINAction.BOK_VERIFY,
            PINAction.KEP_VERIFY,
            PINAction.KEP_UNBLOCK,
            PINAction.PUK_VERIFY,
            PINAction.PUK_UNSUSPEND,
            PINAction.CAN_VERIFY,
            PINAction.NONE -> 1

            // BOK_UNSUSPEND asks for CAN and then BOK; SIGN asks for BOK and then KEP.
            PINAction.BOK_UNSUSPEND,
            PINAction.SIGN -> 2

            // These are three-page flows: usually the current code, then the new code, then its
            // confirmation. SIGN_UNSUSPEND instead asks for CAN, BOK and KEP in turn.
            PINAction.BOK_UNBLOCK,
            PINAction.BOK_CHANGE,
            PINAction.KEP_CHANGE,
            PINAction.BOK_CHANGE_WITH_PUK,
            PINAction.PUK_CHANGE,
            PINAction.SIGN_UNSUSPEND -> 3
        }
    }

    /**
     * Each branch either assigns pinParams and falls through to the shared tail, or returns its
     * own fragment after setting the same listener. Either way, every page gets pinStepListener.
     * For example, KEP_CHANGE at position 2 reaches the else branch and yields a KEP_NEW_CONFIRM
     * step.
     */
    override fun createFragment(position: Int): Fragment {
        var pinParams: PINParameters
        when (pinAction) {
            // There is no PIN step for NONE, so no fragment is built.
            PINAction.NONE -> throw UnexpectedException("Invalid PIN action: " + pinAction.name)
            PINAction.BOK_VERIFY -> {
                pinParams = PINParameters(
                    pinType = PINType.BOK,
                    counter = counter,
                    showGDPRButton = showGDPRButton,
                    showForgottenPINButton = showForgottenPINButton
                )
                // This returns early, with the same result the shared tail would give for these
                // parameters.
                val pinStepFragment = PinStepFragment.newInstance(pinParams)
                pinStepFragment.pinStepListener = listener
                return pinStepFragment
            }
            // The else branch covers position 1, and any higher position as well, so the BOK step
            // is the last page.
            PINAction.BOK_UNSUSPEND -> pinParams = when (position) {
                0 -> {
                    PINParameters(
                        pinType = PINType.CAN,
                        counter = counter,
                        showGDPRButton = showGDPRButton
                    )
                }
                else -> {
                    PINParameters(
                        pinType = PINType.BOK,
                        showGDPRButton = showGDPRButton,
                        showForgottenPINButton = showForgottenPINButton
                    )
                }
            }
            // The PUK is entered first with the counter, then the new BOK and its confirmation.
            PINAction.BOK_UNBLOCK -> pinParams = when (position) {
                0 -> {
                    PINParameters(
                        pinType = PINType.PUK,
                        counter = counter,
                        showGDPRButton = showGDPRButton
                    )
                }
                1 -> {
                    PINParameters(pinType = PINType.BOK_NEW, showGDPRButton = showGDPRButton)
                }
                else -> {
                    PINParameters(
                        pinType = PINType.BOK_NEW_CONFIRM,
                        showGDPRButton = showGDPRButton
                    )
                }
            }
            PINAction.BOK_CHANGE -> pinParams = when (position) {
                0 -> {
                    // This branch assigns pinParams itself and returns. The block never yields a
                    // value, so the outer assignment of the when result is not performed for
                    // position 0.
                    pinParams = PINParameters(
                        pinType = PINType.BOK,
                        counter = counter,
                        showGDPRButton = showGDPRButton,
                        showForgottenPINButton = showForgottenPINButton
                    )
                    val pinStepFragment = PinStepFragment.newInstance(pinParams)
                    pinStepFragment.pinStepListener = listener
                    return pinStepFragment
                }
                1 -> {
                    PINParameters(pinType = PINType.BOK_NEW, showGDPRButton = showGDPRButton)
                }
                else -> {
                    PINParameters(
                        pinType = PINType.BOK_NEW_CONFIRM,
                        showGDPRButton = showGDPRButton
                    )
                }
            }
            // This uses the same step sequence as BOK_UNBLOCK: PUK with the counter, then the new
            // BOK twice.
            PINAction.BOK_CHANGE_WITH_PUK -> pinParams = when (position) {
                0 -> {
                    PINParameters(
                        pinType = PINType.PUK,
                        counter = counter,
                        showGDPRButton = showGDPRButton
                    )
                }
                1 -> {
                    PINParameters(pinType = PINType.BOK_NEW, showGDPRButton = showGDPRButton)
                }
                else -> {
                    PINParameters(
                        pinType = PINType.BOK_NEW_CONFIRM,
                        showGDPRButton = showGDPRButton
                    )
                }
            }
            PINAction.KEP_VERIFY -> pinParams = PINParameters(
                pinType = PINType.KEP,
                counter = counter,
                showGDPRButton = showGDPRButton
            )
            // Unblocking KEP takes a single PUK entry, not a new KEP.
            PINAction.KEP_UNBLOCK -> pinParams = PINParameters(
                pinType = PINType.PUK,
                counter = counter,
                showGDPRButton = showGDPRButton
            )
            PINAction.KEP_CHANGE -> pinParams = when (position) {
                0 -> {
                    PINParameters(
                        pinType = PINType.KEP,
                        counter = counter,
                        showGDPRButton = showGDPRButton
                    )
                }
                1 -> {
                    PINParameters(pinType = PINType.KEP_NEW, showGDPRButton = showGDPRButton)
                }
                else -> {
                    PINParameters(pinType = PINType.KEP_NEW_CONFIRM, showGDPRButton = showGDPRButton)
                }
            }
            PINAction.PUK_VERIFY -> pinParams = PINParameters(
                pinType = PINType.PUK,
                counter = counter,
                showGDPRButton = showGDPRButton
            )
            // This builds the same parameters as PUK_VERIFY; the two actions differ only in the
            // action value held by the adapter.
            PINAction.PUK_UNSUSPEND -> pinParams = PINParameters(
                pinType = PINType.PUK,
                counter = counter,
                showGDPRButton = showGDPRButton
            )
            // The old PUK is entered with the counter, then PUK_NEW and PUK_NEW_CONFIRM.
            PINAction.PUK_CHANGE -> pinParams = when (position) {
                0 -> {
                    PINParameters(
                        pinType = PINType.PUK,
                        counter = counter,
                        showGDPRButton = showGDPRButton
                    )
                }
                1 -> {
                    PINParameters(pinType = PINType.PUK_NEW, showGDPRButton = showGDPRButton)
                }
                else -> {
                    PINParameters(pinType = PINType.PUK_NEW_CONFIRM, showGDPRButton = showGDPRButton)
                }
            }
            PINAction.CAN_VERIFY -> {
                pinParams = PINParameters(pinType = PINType.CAN, counter = counter, showGDPRButton = showGDPRButton)
            }
            PINAction.SIGN -> pinParams = when (position) {
                0 -> {
                    // This local val shadows the outer pinParams, which stays unassigned on this
                    // path because the branch returns directly.
                    val pinParams = PINParameters(
                        pinType = PINType.BOK,
                        counter = counter,
                        showGDPRButton = showGDPRButton,
                        showForgottenPINButton = showForgottenPINButton
                    )
                    val pinStepFragment = PinStepFragment.newInstance(pinParams)
                    pinStepFragment.pinStepListener = listener
                    return pinStepFragment
                }
                else -> {
                    // The KEP step after BOK gets no counter, so the fragment is built with
                    // whatever default PINParameters holds.
                    PINParameters(pinType = PINType.KEP, showGDPRButton = showGDPRButton)
                }
            }
            // Position 0 is CAN with the counter, position 1 is BOK with the forgotten-PIN flag,
            // and any later position is KEP.
            PINAction.SIGN_UNSUSPEND -> pinParams = when (position) {
                0 -> {
                    PINParameters(pinType = PINType.CAN, counter = counter, showGDPRButton = showGDPRButton)
                }
                1 -> {
                    PINParameters(
                        pinType = PINType.BOK,
                        showGDPRButton = showGDPRButton,
                        showForgottenPINButton = showForgottenPINButton
                    )
                }
                else -> {
                    PINParameters(pinType = PINType.KEP, showGDPRButton = showGDPRButton)
                }
            }
        }
        // This is the shared tail for every branch that did not return early. The listener is
        // assigned after newInstance on the returned instance.
        val pinStepFragment = PinStepFragment.newInstance(pinParams)
        pinStepFragment.pinStepListener = listener
        return pinStepFragment
    }
}

/*
 * Chooses the colour and lock icon that show a PIN state, and only OK counts as unlocked.
 */
package sk.telvotec.pinmanagement.utils

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import sk.telvotec.base.R
import sk.telvotec.pinmanagement.data.result.PINState

object UIUtils {

    /**
     * Every state other than OK shares the not-ok colour.
     */
    @ColorRes
    fun getPINStateColor(pinState: PINState): Int {
        return when (pinState) {
            PINState.OK -> R.color.eidPinOk
            else -> R.color.eidPinNotOk
        }
    }

    /**
     * Open lock for OK and closed lock for every other state.
     */
    @DrawableRes
    fun getPINStateIcon(pinState: PINState): Int {
        return when (pinState) {
            PINState.OK -> sk.telvotec.pinmanagement.R.drawable.ic_lock_open
            else -> sk.telvotec.pinmanagement.R.drawable.ic_lock_closed
        }
    }
}

/*
 * Holds the settings handed to a PIN screen as AndroidParameters; @Parcelize writes the Parcelable
 * code, so each field must stay parcelable.
 */
package sk.telvotec.core.data.interactors.params

import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters

@Parcelize
data class PINParameters(
    val pinType: PINType,
    val counter: Int = -2,
    val showGDPRButton: Boolean,
    val showForgottenPINButton: Boolean = false
) : AndroidParameters

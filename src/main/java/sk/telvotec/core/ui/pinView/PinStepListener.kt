/*
 * Callbacks a PIN step reports to its handler, each tagged with that step's PIN type; onPinEntered
 * hands the PIN over as a SecureString, not a String.
 */
package sk.telvotec.core.ui.pinView

import androidx.annotation.Keep
import sk.telvotec.base.base.activity.BaseHandler
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.core.secureString.SecureString

interface PinStepListener : BaseHandler {
    @Keep
    fun onPinEntered(pinType: PINType, securePin: SecureString)

    @Keep
    fun onPinForgotten(pinType: PINType)

    @Keep
    fun onPinGDPR(pinType: PINType)

    @Keep
    fun onPinHelp(pinType: PINType)
}

/*
 * Lets the NFC test fragment ask its activity to finish, by default with a cancelled result, or to
 * open the NFC settings.
 */
package sk.telvotec.tutorial.ui.nfcTest

import android.app.Activity
import sk.telvotec.base.base.activity.BaseHandler

interface EIDNfcTestHandler : BaseHandler {

    fun navigateBack(activityResult: Int = Activity.RESULT_CANCELED)
    fun openNFCSettings()
}

/*
 * Hosts the new-PIN screen as an NFC activity. It builds an EIDNewPinFragment from
 * NewPinParameters, passes tag connections and NFC settings changes on to that fragment, and
 * closes with setResult then finish: RESULT_OK when the flow completes, RESULT_CANCELED on either
 * back path.
 */
package sk.telvotec.pinmanagement.ui.newPin

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import org.koin.core.Koin
import org.koin.core.component.inject
import sk.telvotec.base.base.activity.BaseNFCActivity
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.putExtra
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.di.koinComponent.PinManagementKoinComponent

class EIDNewPinActivity :
    BaseNFCActivity<NewPinParameters, EIDNewPinFragment>(),
    EIDNewPinHandler,
    PinManagementKoinComponent {

    @Keep
    companion object {
        /**
         * Launch the screen through this so the NewPinParameters travel with the intent as an
         * extra.
         */
        fun createIntent(
            context: Context,
            newPinParameters: NewPinParameters
        ): Intent {
            val intent = Intent(context, EIDNewPinActivity::class.java)
            intent.putExtra(newPinParameters)
            return intent
        }
    }

    private val preferences: Preferences by inject()

    override fun returnResult(resultIntent: Intent) {
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * The !! throws if parameters are null, so the activity must be started with parameters
     * present.
     */
    override fun createContentFragment(): EIDNewPinFragment =
        EIDNewPinFragment.newInstance(parameters!!)

    override fun attachBaseContext(newBase: Context) {
        // With no selected locale the incoming context is passed on unchanged; otherwise the
        // context returned by AppUtils.setLocale goes to the superclass.
        val baseContext = preferences.getSelectedLocale()?.let {
            AppUtils.setLocale(newBase, it)
        } ?: newBase
        super.attachBaseContext(baseContext)
    }

    override fun navigateBack() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun navigateBack(resultIntent: Intent) {
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun backPressed() {
        // The fragment handles back first, and the activity closes as cancelled only when the
        // fragment returns true.
        if (fragment.backPressed()) {
            navigateBack()
        }
    }

    override fun onSettingsChanged() {
        fragment.onNFCSettingsChanged()
    }

    override fun onError(error: Throwable) {
        // Errors are not handled on this screen
    }

    override fun openNFCSettings() {
        openWirelessSettings()
    }

    override fun onTagConnected(tag: Tag) {
        fragment.initNfcCommunication(tag)
    }

    override fun changeSystemColors(@ColorInt color: Int, darkTheme: Boolean) {
        changeSystemBarColors(color, darkTheme)
    }
}

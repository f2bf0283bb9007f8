/*
 * Hosts the NFC test screen, with the stored locale applied before the base context is attached.
 * The base NFC activity reports tag connections and NFC setting changes, and this class passes
 * them on to the content fragment. The fragment calls back through the handler interface to finish
 * the screen with a result code or to open the wireless settings.
 */
package sk.telvotec.tutorial.ui.nfcTest

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import androidx.annotation.Keep
import org.koin.core.component.inject
import sk.telvotec.base.base.activity.BaseNFCActivity
import sk.telvotec.base.base.activity.NoParameters
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.tutorial.di.koinComponent.TutorialKoinComponent

class EIDNfcTestActivity : BaseNFCActivity<NoParameters, EIDNfcTestFragment>(), EIDNfcTestHandler, TutorialKoinComponent {

    private val preferences: Preferences by inject()

    @Keep
    companion object {

        fun createIntent(context: Context): Intent = Intent(context, EIDNfcTestActivity::class.java)
    }

    override fun attachBaseContext(newBase: Context) {
        // When no locale has been selected, the incoming context is used unchanged.
        super.attachBaseContext(preferences.selectedLocale?.let { AppUtils.setLocale(newBase, it) } ?: newBase)
    }

    override fun backPressed() {
        // This call takes the handler's default result code, so pressing back finishes the screen
        // as cancelled.
        navigateBack()
    }

    override fun navigateBack(activityResult: Int) {
        // The result is set before finish so that the calling activity receives it.
        setResult(activityResult)
        finish()
    }

    override fun createContentFragment(): EIDNfcTestFragment {
        return EIDNfcTestFragment.newInstance()
    }

    override fun onError(error: Throwable) {

    }

    override fun onSettingsChanged() {
        fragment.onNFCSettingsChanged()
    }

    override fun onTagConnected(tag: Tag) {
        // The fragment hands the tag to its view model, which starts the NFC initialisation, card
        // profile and test steps.
        fragment.initNfcCommunication(tag)
    }

    override fun openNFCSettings() {
        openWirelessSettings()
    }
}

/*
 * Hosts the certificates fragment in an NFC-aware activity. It forwards tag connections, settings
 * changes and back presses to the fragment and turns the fragment's requests into navigation. The
 * stored locale is applied before the base context attaches, and the two result launchers are
 * registered in onViewReady. The activity finishes with RESULT_OK when a result is returned and
 * with RESULT_CANCELED when the user backs out. A shake mails the collected logs.
 */
package sk.telvotec.sign.ui.certificates

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import java.io.IOException
import org.koin.core.component.inject
import sk.telvotec.base.base.activity.BaseNFCActivity
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.common.FileUtils
import sk.telvotec.base.utils.helpers.putExtra
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.ui.newPin.EIDNewPinActivity
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.data.CertificatesParameters
import sk.telvotec.sign.di.koinComponent.CertificatesKoinComponent
import sk.telvotec.sign.ui.certificateDetail.EIDCertificateDetailActivity

internal class EIDCertificatesActivity : BaseNFCActivity<CertificatesParameters, EIDCertificatesFragment>(),
    EIDCertificatesHandler, CertificatesKoinComponent {
    private val preferences: Preferences by inject()
    private val timberLogger: TimberCrashLogger by inject()

    /**
     * Both launchers are lateinit and assigned in onViewReady, so opening the new-PIN or detail
     * screen before that throws UninitializedPropertyAccessException.
     */
    private lateinit var newPinLauncher: ActivityResultLauncher<Intent>
    private lateinit var noActionLauncher: ActivityResultLauncher<Intent>

    /**
     * Gets stored locale from [Preferences] and sets it as base context, NULL does nothing.
     */
    override fun attachBaseContext(newBase: Context) {
        // Get stored locale from Preferences, NULL does nothing.
        val selectedLocale = preferences.getSelectedLocale()
        super.attachBaseContext(
            if (selectedLocale != null) AppUtils.setLocale(newBase, selectedLocale) else newBase
        )
    }

    override fun onError(error: Throwable) {
    }

    override fun onViewReady() {
        super.onViewReady()
        // Publishes the injected logger through EIDSign.timberLogger; onShakeDetected reads its
        // logs from this same instance.
        EIDSign.timberLogger = timberLogger
        newPinLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                fragment.onPinChanged()
            } else if (result.resultCode == RESULT_CANCELED) {
                // A missing result intent, missing extras or a missing "EXCEPTION" key all yield
                // null, which the fragment receives as is.
                val exception = result.data?.extras?.getSerializable("EXCEPTION") as Throwable?
                fragment.onPinChangeError(exception)
            }
        }
        // The certificate detail screen returns nothing that is used, so this callback is empty.
        noActionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }
    }

    override fun onShakeDetected() {
        // The logs get a fixed header before they are written to a file or put into the mail body.
        val log = String.format("APPLICATION LOGS:\n\n%s", timberLogger.getFormattedLogs())
        try {
            val logFile = FileUtils.createTempSharedTextFile(this, log, "eid_log")
            AppUtils.sendMailErrorReportToDeveloper(
                this,
                "An error occurred in the application. Error message is in the attachment.",
                logFile
            )
        } catch (e: IOException) {
            // If the temp file cannot be created, the logs and the stack trace go into the mail
            // body instead of an attachment.
            val emailMessage = String.format("%s\n Exception when creating log file %s", log, Log.getStackTraceString(e))
            AppUtils.sendMailErrorReportToDeveloper(this, emailMessage)
        }
    }

    override fun createContentFragment(): EIDCertificatesFragment =
        EIDCertificatesFragment.newInstance(parameters!!)

    override fun navigateBack() {
        // Backing out reports RESULT_CANCELED with no data; the overload below sends the same code
        // with resultIntent attached.
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun navigateBack(resultIntent: Intent) {
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun onTagConnected(tag: Tag) {
        fragment.initNfcCommunication(tag)
    }

    override fun openNFCSettings() {
        openWirelessSettings()
    }

    override fun openNewPinScreen(newPinParameters: NewPinParameters) {
        newPinLauncher.launch(EIDNewPinActivity.createIntent(this, newPinParameters))
    }

    override fun returnResult(resultIntent: Intent) {
        // Only this path finishes with RESULT_OK.
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun showCertificateDetail(certificate: Certificate) {
        noActionLauncher.launch(EIDCertificateDetailActivity.createIntent(this, certificate))
    }

    override fun onSettingsChanged() {
        fragment.onSettingsChanged()
    }

    override fun backPressed() {
        // A true return from the fragment closes the activity with RESULT_CANCELED; false keeps it
        // open.
        if (fragment.backPressed()) {
            navigateBack()
        }
    }

    /**
     * Dynamically change colors of StatusBar and NavigationBar.
     */
    override fun changeSystemColors(@ColorInt color: Int, darkTheme: Boolean) {
        changeSystemBarColors(color, darkTheme)
    }

    @Keep
    companion object {
        /**
         * Creates a new activity intent and assigns the certificatesParameters data into it.
         */
        fun createIntent(context: Context, certificatesParameters: CertificatesParameters) =
            Intent(context, EIDCertificatesActivity::class.java).apply {
                // Stores the certificates parameters on the intent through the putExtra extension.
                putExtra(certificatesParameters)
            }
    }
}

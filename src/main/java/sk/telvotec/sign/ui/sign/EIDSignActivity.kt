/*
 * Hosts the NFC signing screen in the same way as the decryption activity, but with SignParameters
 * and an EIDSignFragment. Tag connections, settings changes and back presses go to the fragment.
 * returnResult finishes with RESULT_OK, and every way back finishes with RESULT_CANCELED. A PIN
 * change is delegated to EIDNewPinActivity through newPinLauncher, and its outcome is handed to
 * the fragment.
 */
package sk.telvotec.sign.ui.sign

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import java.io.IOException
import java.util.Locale
import org.koin.core.component.inject
import sk.telvotec.base.base.activity.BaseNFCActivity
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.common.FileUtils
import sk.telvotec.base.utils.helpers.putExtra
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.ui.newPin.EIDNewPinActivity
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.data.SignParameters
import sk.telvotec.sign.di.koinComponent.SignKoinComponent

/**
 * Activity that extends [BaseNFCActivity] and is responsible for signing.
 *
 * This class is not meant to be used publicly and must never be extended.
 */
internal class EIDSignActivity : BaseNFCActivity<SignParameters, EIDSignFragment>(),
    EIDSignHandler, SignKoinComponent {

    /**
     * On result of [sk.telvotec.pinmanagement.ui.newPin.EIDNewPinActivity] callback.
     */
    private lateinit var newPinLauncher: ActivityResultLauncher<Intent>

    /**
     * Resolved lazily by Koin; preferences is first touched in attachBaseContext, before the
     * activity is created.
     */
    private val preferences: Preferences by inject()
    private val timberLogger: TimberCrashLogger by inject()

    override fun attachBaseContext(newBase: Context) {
        // When no locale is stored, the original context is kept; otherwise the locale-adjusted
        // context from AppUtils.setLocale becomes the base context.
        val localeLang: Locale? = preferences.getSelectedLocale()
        val context: Context =
            localeLang?.let { AppUtils.setLocale(newBase, it) } ?: newBase
        super.attachBaseContext(context)
    }

    override fun backPressed() {
        // A true return from the fragment closes the activity as cancelled; false leaves the
        // activity open.
        if (fragment.backPressed()) {
            navigateBack()
        }
    }

    override fun changeSystemColors(color: Int, darkTheme: Boolean) {
        changeSystemBarColors(color, darkTheme)
    }

    override fun createContentFragment(): EIDSignFragment {
        // Throws through !! if parameters is null, so SignParameters must be available before the
        // fragment is built.
        return EIDSignFragment.newInstance(parameters!!)
    }

    override fun navigateBack() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun navigateBack(resultIntent: Intent) {
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun onError(error: Throwable) {
    }

    override fun onSettingsChanged() {
        fragment.onSettingsChanged()
    }

    override fun onShakeDetected() {
        val logs = "APPLICATION LOGS:\n\n%s".format(timberLogger.getFormattedLogs())
        try {
            // The preferred path attaches the logs as a temporary shared file. On IOException the
            // fallback mails the logs inline with the exception's stack trace appended.
            val bugReportLog = FileUtils.createTempSharedTextFile(
                this@EIDSignActivity, logs, "eid_log"
            )
            AppUtils.sendMailErrorReportToDeveloper(
                this@EIDSignActivity,
                "An error occurred in the application. Error message is in the attachment.",
                bugReportLog
            )
        } catch (e: IOException) {
            val logsWithStacktrace = "%s\n Exception when creating log file %s".
            format(logs, Log.getStackTraceString(e))
            AppUtils.sendMailErrorReportToDeveloper(this@EIDSignActivity, logsWithStacktrace)
        }
    }

    override fun onTagConnected(tag: Tag) {
        fragment.initNfcCommunication(tag)
    }

    override fun onViewReady() {
        super.onViewReady()
        // This assigns a shared logger, so whichever of the two activities last ran onViewReady
        // sets the value that EIDSign holds.
        EIDSign.timberLogger = timberLogger
        // This must run before openNewPinScreen, because launching through the uninitialized
        // lateinit field throws UninitializedPropertyAccessException.
        newPinLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when {
                result.resultCode == RESULT_OK -> fragment.onPinChanged()
                result.resultCode == RESULT_CANCELED -> {
                    // The cast yields null when there is no result intent or EXCEPTION extra, and
                    // the fragment still gets the call. Other result codes match no branch and are
                    // ignored.
                    val error = result.data?.extras?.getSerializable("EXCEPTION") as Throwable?
                    fragment.onPinChangeError(error)
                }
            }
        }
    }

    override fun openNFCSettings() {
        openWirelessSettings()
    }

    override fun openNewPinScreen(newPinParameters: NewPinParameters) {
        val intent = EIDNewPinActivity.createIntent(this, newPinParameters)
        newPinLauncher.launch(intent)
    }

    override fun returnResult(resultIntent: Intent) {
        // Success is signalled only by RESULT_OK here, since navigateBack(resultIntent) can also
        // return an intent, but with RESULT_CANCELED.
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    @Keep
    companion object {

        /**
         * Creates an intent for the [EIDSignActivity].
         */
        fun createIntent(context: Context, signParameters: SignParameters): Intent {
            // The SignParameters are stored as an extra by the putExtra helper, so callers need no
            // extra key.
            return Intent(context, EIDSignActivity::class.java).apply {
                putExtra(signParameters)
            }
        }
    }
}

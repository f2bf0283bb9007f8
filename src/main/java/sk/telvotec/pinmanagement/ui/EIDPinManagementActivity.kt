/*
 * Hosts the PIN-management fragment in an NFC activity and passes host events on to it: changes to
 * NFC settings, connected tags and back presses all go to the fragment. The fragment's backPressed
 * result decides whether the activity closes with RESULT_CANCELED. Preferences and
 * TimberCrashLogger are injected through Koin. The logger is handed to EIDPinManagement once the
 * view is ready, and its formatted logs are mailed as an error report when a shake is detected.
 */
package sk.telvotec.pinmanagement.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.util.Log
import androidx.annotation.Keep
import java.io.IOException
import org.koin.core.component.inject
import sk.telvotec.base.base.activity.BaseNFCActivity
import sk.telvotec.base.base.activity.NoParameters
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.common.FileUtils
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.pinmanagement.EIDPinManagement
import sk.telvotec.pinmanagement.di.koinComponent.PinManagementKoinComponent

class EIDPinManagementActivity :
    BaseNFCActivity<NoParameters, EIDPinManagementFragment>(),
    EIDPinManagementHandler,
    PinManagementKoinComponent {

    /**
     * Koin's inject resolves this lazily, on first access, which here happens inside
     * attachBaseContext.
     */
    private val preferences: Preferences by inject()
    private val timberLogger: TimberCrashLogger by inject()

    override fun createContentFragment(): EIDPinManagementFragment = EIDPinManagementFragment.newInstance()

    override fun onViewReady() {
        super.onViewReady()
        // Shares the injected logger through EIDPinManagement after the base class has finished
        // its own view setup.
        EIDPinManagement.timberLogger = timberLogger
    }

    override fun onSettingsChanged() {
        fragment.onNFCSettingsChanged()
    }

    override fun changeSystemColors(color: Int, darkTheme: Boolean) {
        changeSystemBarColors(color, darkTheme)
    }

    override fun attachBaseContext(newBase: Context) {
        // When a locale is saved, the base context is wrapped with it; when it is null, newBase is
        // used unchanged.
        super.attachBaseContext(
            preferences.selectedLocale?.let {
                AppUtils.setLocale(newBase, it)
            }
                ?: newBase
        )
    }

    override fun onShakeDetected() {
        val errorLog = "APPLICATION LOGS:\n\n${timberLogger.getFormattedLogs()}"
        try {
            // Writes the logs to a temp file named eid_log and mails that file as an attachment.
            // If writing throws IOException, the catch mails the logs inline together with the
            // stack trace of the failure.
            val logsFile = FileUtils.createTempSharedTextFile(this, errorLog, EID_LOG_FILE_NAME)
            AppUtils.sendMailErrorReportToDeveloper(
                this,
                "An error occurred in the application. Error message is in the attachment.",
                logsFile
            )
        } catch (ex: IOException) {
            val logFileCreationErrorBuilder = StringBuilder(errorLog).apply {
                append("\n")
                append(" Exception when creating log file ")
                append(Log.getStackTraceString(ex))
            }
            AppUtils.sendMailErrorReportToDeveloper(this, logFileCreationErrorBuilder.toString())
        }
    }

    override fun navigateBack() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onError(error: Throwable) {}

    override fun onTagConnected(tag: Tag) {
        fragment.initNfcCommunication(tag)
    }

    override fun backPressed() {
        // The activity closes only when the fragment's backPressed returns true; otherwise it
        // stays open.
        if (fragment.backPressed()) {
            navigateBack()
        }
    }

    override fun openNFCSettings() {
        openWirelessSettings()
    }

    @Keep
    companion object {

        private const val EID_LOG_FILE_NAME = "eid_log"

        /**
         * Builds an explicit intent for this activity with no extras.
         */
        fun createIntent(context: Context) = Intent(context, EIDPinManagementActivity::class.java)
    }
}

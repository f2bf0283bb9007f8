/*
 * Runs the eID authentication flow as an NFC activity that hosts the authentication fragment,
 * passes tag connections, settings changes and network events to it, and turns the fragment's
 * navigation requests into activity results. The launchers for Wi-Fi settings and the new-PIN
 * screen are registered in onViewReady, and both report their outcome back to the fragment. The
 * network callback exists only after the fragment calls setNetworkListener. From then on it is
 * registered on resume and unregistered on pause and destroy, so network events arrive only while
 * the activity is in the foreground. Shaking the device mails the collected application and REST
 * logs, and the saved locale is applied in attachBaseContext.
 */
package sk.telvotec.auth.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.nfc.Tag
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import java.io.IOException
import java.util.Locale
import org.koin.core.component.inject
import sk.telvotec.auth.EIDAuth
import sk.telvotec.auth.data.params.AuthenticationParameters
import sk.telvotec.auth.di.koinComponent.AuthKoinComponent
import sk.telvotec.auth.utils.AuthIntentParser
import sk.telvotec.base.base.activity.BaseNFCActivity
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.common.FileUtils
import sk.telvotec.base.utils.helpers.putExtra
import sk.telvotec.base.utils.loggers.RestLogger
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.ui.newPin.EIDNewPinActivity

class EIDAuthenticationActivity : BaseNFCActivity<AuthenticationParameters, EIDAuthenticationFragment>(),
    EIDAuthenticationHandler,
    AuthKoinComponent {

    // LifeCycle region
    override fun onViewReady() {
        super.onViewReady()
        // Gives EIDAuth this activity's injected loggers, so its output lands in the same loggers
        // that onShakeDetected later reads.
        EIDAuth.apply {
            timberLogger = this@EIDAuthenticationActivity.timberLogger
            restLogger = this@EIDAuthenticationActivity.restLogger
        }


        // Every return from Wi-Fi settings, whatever its result code, is passed to the fragment as
        // a settings change.
        wifiSettingsActionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onSettingsChanged() }

        newPinLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { newPinReturnedData ->
                if (newPinReturnedData.resultCode == Activity.RESULT_OK) {
                    fragment.onPinChanged()
                } else if (newPinReturnedData.resultCode == Activity.RESULT_CANCELED) {
                    fragment.onPinChangeError(newPinReturnedData.data?.extras?.getSerializable("EXCEPTION") as Throwable?)
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing until setNetworkListener has set both the manager and the callback.
        registerConnectivityManager()
    }

    override fun onPause() {
        // Unregisters before super.onPause so that no network events reach the fragment while the
        // activity is in the background.
        unregisterConnectivityManager()
        super.onPause()
    }

    override fun onDestroy() {
        unregisterConnectivityManager()
        // Clearing the callback turns any later register or unregister call into a no-op.
        networkCallback = null
        super.onDestroy()
    }


    lateinit var newPinLauncher: ActivityResultLauncher<Intent>
    lateinit var wifiSettingsActionLauncher: ActivityResultLauncher<Intent>
    var connectivityManager: ConnectivityManager? = null
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    // End of region

    // Shake detector region

    override fun onShakeDetected() {
        // Both log sources go into one text, with each section under its own heading.
        val logs: String =
            "APPLICATION LOGS:\n\n${timberLogger.getFormattedLogs()}\n\nREST LOGS:\n\n${restLogger.getFormattedLogs()}"
        try {
            val attachment = FileUtils.createTempSharedTextFile(this, logs, "eid_log")
            AppUtils.sendMailErrorReportToDeveloper(
                this,
                "An error occurred in the application. Error message is in the attachment.",
                attachment
            )
        } catch (e: IOException) {
            // If the temporary file cannot be written, the logs and the stack trace go into the
            // mail body instead of an attachment.
            val detailedLogs: String = String.format(
                "%s\n Exception when creating log file %s",
                logs,
                Log.getStackTraceString(e)
            )
            AppUtils.sendMailErrorReportToDeveloper(this, detailedLogs)
        }
    }


    // End of region

    @Keep
    companion object {
        /**
         * Method for obtaining intent that will start this Activity.
         *
         * @param context    context where Activity will be started from.
         * @param authenticationParameters parameters that will be input parameters of the Activity.
         * @return intent that will start this Activity.
         */
        fun createIntent(context: Context, authenticationParameters: AuthenticationParameters): Intent {
            return Intent(context, EIDAuthenticationActivity::class.java).apply { putExtra(authenticationParameters) }
        }
    }

    /**
     * The injection is lazy, so it resolves on its first use in attachBaseContext, which runs
     * before onCreate.
     */
    private val preferences: Preferences by inject()

    val restLogger: RestLogger by inject()
    val timberLogger: TimberCrashLogger by inject()

    override fun changeSystemColors(color: Int, darkTheme: Boolean) {
        changeSystemBarColors(color, darkTheme)
    }


    override fun openNFCSettings() {
        openWirelessSettings()
    }

    override fun openWifiSettings() {
        wifiSettingsActionLauncher.launch(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    override fun onSettingsChanged() {
        fragment.onSettingsChanged()
    }

    override fun onTagConnected(tag: Tag) {
        fragment.initNfcCommunication(tag)
    }

    override fun onError(error: Throwable) {
        // Not handled in this activity
    }

    override fun backPressed() {
        // A true result from the fragment closes the activity with RESULT_CANCELED. A false result
        // means the fragment handled the press itself.
        if (fragment.backPressed()) {
            navigateBack()
        }
    }

    override fun createContentFragment(): EIDAuthenticationFragment {

        // Parameters already held by the base class take precedence. Otherwise they are parsed
        // from the intent, and any parse failure falls back to default AuthenticationParameters
        // instead of failing.
        val parameters = this.parameters ?: try {
            AuthIntentParser.getAuthenticationParameters(this.intent)
        } catch (e: Exception) {
            AuthenticationParameters()
        }
        return EIDAuthenticationFragment.newInstance(parameters)
    }

    override fun navigateBack(resultIntent: Intent) {
        // Both navigateBack variants report RESULT_CANCELED. Only returnResult reports RESULT_OK.
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun navigateBack() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun returnResult(resultIntent: Intent) {
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun openNewPinScreen(newPinParameters: NewPinParameters) {
        newPinLauncher.launch(
            EIDNewPinActivity.createIntent(
                this,
                newPinParameters
            )
        )
    }

    override fun openWeb(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) })
        // Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
        finish()
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun setNetworkListener() {
        // Uses the application context, so the system service is not tied to this activity's
        // context.
        connectivityManager =
            applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Network callbacks arrive off the main thread, so calls to the fragment are posted to
            // the UI thread.
            override fun onAvailable(network: Network) {
                runOnUiThread { fragment.onInternetAvailable() }
            }

            override fun onLost(network: Network) {
                // Losing the default network is reported the same way as a change in settings.
                runOnUiThread { onSettingsChanged() }
            }
        }
        // Registers at once, because the onResume registration only takes effect after both fields
        // have been set here.
        registerConnectivityManager()

    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun registerConnectivityManager() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                // A failed registration is logged through the fragment and not rethrown.
                connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
                fragment.logActivityError(e)
            }
        }
    }

    fun unregisterConnectivityManager() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                // onDestroy can run after onPause has already unregistered the callback. The
                // exception this raises is logged through the fragment.
                connectivityManager?.unregisterNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
                fragment.logActivityError(e)
            }
        }
    }


    override fun attachBaseContext(newBase: Context) {
        // With no saved locale the base context is used unchanged. Otherwise AppUtils.setLocale
        // provides a context with that locale.
        val locale : Locale? = preferences.getSelectedLocale()
        val contextWithLocale = locale?.let { AppUtils.setLocale(newBase, it) }
        super.attachBaseContext(contextWithLocale ?: newBase)
    }

}

/*
 * Base activity for screens that read NFC tags. While resumed, it claims tag discovery through
 * foreground dispatch and passes each Tag to onTagConnected. A receiver registered from onResume
 * to onPause follows the NFC radio switching on or off, toggling dispatch and calling
 * onSettingsChanged. The same callback fires on return from the settings screen opened by
 * openWirelessSettings. The adapter is fetched in onViewReady; until then it is null and the
 * null-checked dispatch calls do nothing.
 */
package sk.telvotec.base.base.activity

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import java.util.Locale

abstract class BaseNFCActivity<PARAMETERS : AndroidParameters, out FRAGMENT : Fragment>
    : BaseActivity<PARAMETERS, FRAGMENT>() {

    private var adapter: NfcAdapter? = null
    private lateinit var settingsActionLauncher: ActivityResultLauncher<Intent>

    private val mReceiver = object  : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                NfcAdapter.ACTION_ADAPTER_STATE_CHANGED -> {
                    // Missing extras default to STATE_OFF. The turning-on and turning-off states
                    // match neither branch and are ignored.
                    when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {

                        // NFC turned on
                        NfcAdapter.STATE_ON -> {
                            onSettingsChanged()
                            enableNfcForegroundDispatch()
                        }

                        // NFC turned off
                        NfcAdapter.STATE_OFF -> {
                            onSettingsChanged()
                            disableNfcForegroundDispatch()
                        }
                    }
                }
            }
        }
    }

    abstract fun onTagConnected(tag: Tag)
    abstract fun onError(throwable: Throwable)
    abstract fun onSettingsChanged()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Foreground dispatch delivers the tag as a new intent to this single-top activity;
        // intents without EXTRA_TAG are ignored.
        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let {
            onTagConnected(it)
        }
    }

    override fun onPause() {
        // Undoes onResume: the receiver goes first, then dispatch is disabled before the activity
        // leaves the foreground.
        unregisterReceiver(mReceiver)
        disableNfcForegroundDispatch()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
        enableNfcForegroundDispatch()
    }

    override fun onViewReady() {
        super.onViewReady()
        // The result itself is ignored; returning from settings only calls onSettingsChanged so
        // the subclass can recheck NFC.
        settingsActionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            onSettingsChanged()
        }
        initNfcAdapter()
    }

    private fun enableNfcForegroundDispatch() {
        try {
            // Targets this same activity class. SINGLE_TOP makes the system deliver the intent to
            // onNewIntent on the running instance instead of starting another.
            val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            // From Android 12 a mutability flag is required; FLAG_MUTABLE lets the system add the
            // tag extras to the intent.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getActivity(this, 0, intent, 0)
            }

            // Null filters and tech lists send every discovered tag here.
            adapter?.enableForegroundDispatch(this, pendingIntent, null, null)
        } catch (e: IllegalStateException) {
            // IllegalStateException, raised when the activity is not in the foreground, goes to
            // the subclass's onError.
            onError(e)
        }
    }

    private fun disableNfcForegroundDispatch() {
        try {
            adapter?.disableForegroundDispatch(this)
        } catch (e: IllegalStateException) {
            onError(e)
        }
    }

    private fun initNfcAdapter() {
        // defaultAdapter is null on devices without NFC, and then every dispatch call is skipped.
        adapter = (applicationContext.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
    }

    /**
     * Shake detection does nothing on NFC screens.
     */
    override fun onShakeDetected() {
    }

    fun openWirelessSettings() {
        // Manufacturers whose name contains huawei get the general settings screen; all others get
        // wireless settings.
        val intent = with(Build.MANUFACTURER.lowercase(Locale.ROOT)) {
            if (contains("huawei")) {
                Intent(Settings.ACTION_SETTINGS)
            } else {
                Intent(Settings.ACTION_WIRELESS_SETTINGS)
            }
        }
        // Needs onViewReady to have run first, since calling it before the lateinit launcher is
        // set throws.
        settingsActionLauncher.launch(intent)
    }
}

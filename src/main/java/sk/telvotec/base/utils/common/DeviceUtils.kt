/*
 * Answers two device questions, whether NFC is on and whether the active network reaches the
 * internet, and both answer false when the context is null.
 */
package sk.telvotec.base.utils.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter

object DeviceUtils {

    /**
     * True when the device has NFC and it is turned on; false without a context.
     */
    fun isNfcAvailable(context: Context?): Boolean {
        return context != null && NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
    }

    /**
     * True when the active network offers internet access; false without a context.
     */
    fun isInternetAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        // If there is no active network, or it has no capabilities, the answer is false rather
        // than an exception.
        val network = connectivityManager.activeNetwork ?: return false
        return connectivityManager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}

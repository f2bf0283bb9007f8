/*
 * Maps a verification status and an expiration status, both plain strings, to a color resource, an
 * icon drawable and a visibility for validation info. The three functions share no state and each
 * judges the same pair on its own.
 */
package sk.telvotec.sign.utils

import android.view.View
import sk.telvotec.base.R
import sk.telvotec.core.R as CoreR

object UIUtils {

    fun getValidationStateColor(
        verification: String,
        expiration: String
    ): Int {
        // GOOD with VALID gives green; GOOD with EXPIRED, or any listed failure, gives red. Every
        // other pair falls through to yellow, for example GOOD with EXPIRES_SOON or UNKNOWN with
        // anything.
        when (verification) {
            "GOOD" -> {
                when (expiration) {
                    "VALID" -> return R.color.green
                    "EXPIRED" -> return R.color.red
                }
            }
            "CHAIN_FAILED",
            "REVOKED",
            "SERVER_ERROR",
            "NETWORK_ERROR" -> return R.color.red
        }
        return R.color.yellow
    }

    fun getValidationStateIcon(
        verification: String,
        expiration: String
    ): Int {
        // Unlike the color, EXPIRES_SOON and UNKNOWN give the error icon, so GOOD with
        // EXPIRES_SOON shows yellow with an error icon. Unmatched pairs get the help icon.
        when (verification) {
            "GOOD" -> {
                when (expiration) {
                    "VALID" -> return CoreR.drawable.ic_eid_success
                    "EXPIRES_SOON",
                    "EXPIRED" -> return CoreR.drawable.ic_eid_error
                }
            }
            "CHAIN_FAILED",
            "UNKNOWN",
            "REVOKED",
            "SERVER_ERROR",
            "NETWORK_ERROR" -> return CoreR.drawable.ic_eid_error
        }
        return CoreR.drawable.ic_eid_help
    }

    fun showValidationStateInfo(
        verification: String,
        expiration: String
    ): Int {
        // The info is hidden only for GOOD with VALID, the same pair that gives green and the
        // success icon.
        if (verification == "GOOD" &&
            expiration == "VALID"
        ) {
            return View.GONE
        }
        return View.VISIBLE
    }
}

/*
 * Turns certificate types and server status strings into localized text from the core resources,
 * and formats dates for display. Both validation methods take a verification status and an
 * expiration status. The expiration status is read only when the verification status is "GOOD".
 * Matching is exact and case-sensitive, so any other verification string, including a lowercase
 * one, falls back to the network-error text.
 */
package sk.telvotec.sign.utils

import android.annotation.SuppressLint
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.CertificateType

object StringUtils {

    const val EMPTY_STRING = ""

    fun getCertificateName(context: Context, certificateType: CertificateType) =
        when (certificateType) {
            CertificateType.ENC -> context.getString(R.string.certificate_type_short_Encryption)
            CertificateType.ES -> context.getString(R.string.certificate_type_short_ES)
            CertificateType.QES -> context.getString(R.string.certificate_type_short_QES)
            // ALL has no short label, so it maps to an empty string.
            CertificateType.ALL -> ""
        }

    /**
     * The pattern uses the default locale and time zone and gives a two-digit day, a two-digit
     * month and a four-digit year, each separated by a dot. A new formatter is built on each call,
     * so no instance is shared between threads.
     */
    @SuppressLint("SimpleDateFormat")
    fun getDateFormatted(date: Date): String {
        val format = "dd.MM.yyyy"
        return SimpleDateFormat(format).format(date)
    }

    /**
     * Returns the longer description text. For example, ("GOOD", "VALID") returns EMPTY_STRING,
     * ("GOOD", "EXPIRED") returns the expired description, and ("OTHER", anything) returns the
     * network-error description.
     */
    fun getValidationStateInfoText(
        context: Context,
        verification: String,
        expiration: String
    ) = when (verification) {
        "GOOD" -> {
            // An unrecognized expiration under "GOOD" falls back to the Unknown verification
            // description, not an expiration one.
            when (expiration) {
                "VALID" -> EMPTY_STRING

                "EXPIRED" -> context.getString(
                    R.string.certificate_state_expiration_desc_Expired
                )

                "EXPIRES_SOON" -> context.getString(
                    R.string.certificate_state_expiration_desc_ExpiresSoon
                )

                else -> context.getString(R.string.certificate_state_verification_desc_Unknown)
            }

        }

        "CHAIN_FAILED" -> context.getString(R.string.certificate_state_verification_desc_ChainFailed)
        "REVOKED" -> context.getString(R.string.certificate_state_verification_desc_Revoked)
        "MISSING_VERIFICATION_INFO" -> context.getString(
            R.string.certificate_state_verification_desc_MissingVerificationInfo
        )

        "SERVER_ERROR" -> context.getString(R.string.certificate_state_verification_desc_ServerError)
        "UNABLE_TO_VERIFY" -> context.getString(R.string.certificate_state_verification_desc_UnableToVerify)
        "SERVICE_UNAVAILABLE" -> context.getString(R.string.certificate_state_verification_desc_ServiceUnavailable)
        "UNKNOWN" -> context.getString(R.string.certificate_state_verification_desc_Unknown)
        else -> context.getString(R.string.certificate_state_verification_desc_NetworkError)
    }

    /**
     * Returns the short status label that goes with getValidationStateInfoText. Unlike that
     * method, ("GOOD", "VALID") gives a Valid label instead of an empty string. For "GOOD", the
     * inner when picks only the resource id, and a single getString call resolves it. An unknown
     * expiration there maps to the Unknown verification label.
     */
    fun getValidationStateText(
        context: Context,
        verification: String,
        expiration: String
    ) = when (verification) {
        "CHAIN_FAILED" -> context.getString(R.string.certificate_state_verification_ChainFailed)
        "REVOKED" -> context.getString(R.string.certificate_state_verification_Revoked)
        "MISSING_VERIFICATION_INFO" -> context.getString(
            R.string.certificate_state_verification_MissingVerificationInfo
        )

        "SERVER_ERROR" -> context.getString(R.string.certificate_state_verification_ServerError)
        "UNABLE_TO_VERIFY" -> context.getString(R.string.certificate_state_verification_UnableToVerify)
        "SERVICE_UNAVAILABLE" -> context.getString(R.string.certificate_state_verification_ServiceUnavailable)
        "UNKNOWN" -> context.getString(R.string.certificate_state_verification_Unknown)
        "GOOD" -> context.getString(
            when (expiration) {
                "VALID" -> R.string.certificate_state_expiration_Valid
                "EXPIRES_SOON" -> R.string.certificate_state_expiration_ExpiresSoon
                "EXPIRED" -> R.string.certificate_state_expiration_Expired
                else -> R.string.certificate_state_verification_Unknown
            }
        )

        else -> context.getString(R.string.certificate_state_verification_NetworkError)
    }
}

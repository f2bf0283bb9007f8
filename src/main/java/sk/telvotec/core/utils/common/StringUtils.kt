/*
 * Builds localized PIN prompts and error texts for each PINType, and extracts text from card
 * responses. Each PIN helper switches on PINType and reads strings from the Context's resources,
 * so a new PINType value must be handled in all three. The other helpers work on raw data: one
 * wraps key content in PEM-style markers, and two decode ResponseAPDU bytes as UTF-8 to cut out a
 * URL or a length-prefixed string.
 */
package sk.telvotec.core.utils.common

import android.content.Context
import android.text.SpannableString
import net.sf.scuba.smartcards.ResponseAPDU
import sk.telvotec.base.utils.common.SpannableUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.PINType
import sk.telvotec.eidexceptions.UnexpectedException

object StringUtils {
    const val EMPTY_STRING = ""

    const val PUBLIC_KEY_PREFIX = "-----BEGIN PUBLIC KEY-----\n"
    const val PUBLIC_KEY_SUFFIX = "\n-----END PUBLIC KEY-----"

    /**
     * Only the BOK, KEP and PUK entry types give a message, with remainingAttempts formatted into
     * it; every other type returns null.
     */
    fun getPINErrorMessage(context: Context, pinType: PINType, remainingAttempts: Int): String? {
        return when (pinType) {
            PINType.BOK, PINType.KEP, PINType.PUK -> context.getString(
                R.string.pin_RemainingAttempts,
                remainingAttempts,
            )

            PINType.BOK_NEW,
            PINType.BOK_NEW_CONFIRM,
            PINType.KEP_NEW,
            PINType.KEP_NEW_CONFIRM,
            PINType.PUK_NEW,
            PINType.PUK_NEW_CONFIRM,
            PINType.CAN,
            PINType.NONE,
            -> null
        }
    }

    /**
     * The return null inside the when leaves the function before getString runs, so the confirm
     * types and NONE give no title. The three _NEW types share the codes-do-not-match text.
     */
    fun getPINErrorTitle(context: Context, pinType: PINType): String? {
        return context.getString(
            when (pinType) {
                PINType.BOK -> R.string.pin_InvalidBok
                PINType.BOK_NEW,
                PINType.KEP_NEW,
                PINType.PUK_NEW,
                -> R.string.pin_CodesDoNotMatch

                PINType.KEP -> R.string.pin_InvalidKep
                PINType.PUK -> R.string.pin_InvalidPuk
                PINType.CAN -> R.string.pin_InvalidCan

                PINType.BOK_NEW_CONFIRM,
                PINType.KEP_NEW_CONFIRM,
                PINType.PUK_NEW_CONFIRM,
                PINType.NONE,
                -> return null
            },
        )
    }

    /**
     * Each type picks a PIN name and an enter, enter-new or repeat-new template. The name is
     * formatted into the template, and both the title and the name go to
     * SpannableUtils.getSpannableSubTextBold. NONE throws.
     */
    fun getPINTitle(context: Context, pinType: PINType): SpannableString {
        val title: String
        val pinName: String
        when (pinType) {
            PINType.BOK -> {
                pinName = context.getString(R.string.pin_BOK)
                title = context.getString(R.string.pin_EnterPIN, pinName)
            }
            PINType.BOK_NEW -> {
                pinName = context.getString(R.string.pin_BOK)
                title = context.getString(R.string.pin_EnterNewPIN, pinName)
            }
            PINType.BOK_NEW_CONFIRM -> {
                pinName = context.getString(R.string.pin_BOK)
                title = context.getString(R.string.pin_RepeatNewPIN, pinName)
            }
            PINType.KEP -> {
                pinName = context.getString(R.string.pin_KEP)
                title = context.getString(R.string.pin_EnterPIN, pinName)
            }
            PINType.KEP_NEW -> {
                pinName = context.getString(R.string.pin_KEP)
                title = context.getString(R.string.pin_EnterNewPIN, pinName)
            }
            PINType.KEP_NEW_CONFIRM -> {
                pinName = context.getString(R.string.pin_KEP)
                title = context.getString(R.string.pin_RepeatNewPIN, pinName)
            }
            PINType.PUK -> {
                pinName = context.getString(R.string.pin_PUK)
                title = context.getString(R.string.pin_EnterPIN, pinName)
            }
            PINType.PUK_NEW -> {
                pinName = context.getString(R.string.pin_PUK)
                title = context.getString(R.string.pin_EnterNewPIN, pinName)
            }
            PINType.PUK_NEW_CONFIRM -> {
                pinName = context.getString(R.string.pin_PUK)
                title = context.getString(R.string.pin_RepeatNewPIN, pinName)
            }
            PINType.CAN -> {
                pinName = context.getString(R.string.pin_CAN)
                title = context.getString(R.string.pin_EnterPIN, pinName)
            }
            PINType.NONE -> throw UnexpectedException("Invalid PIN type")
        }
        return SpannableUtils.getSpannableSubTextBold(title, pinName)
    }

    fun getPublicKeyFormatted(certificateContent: String): String {
        return PUBLIC_KEY_PREFIX + certificateContent + PUBLIC_KEY_SUFFIX
    }

    fun parseCardTypeInfoUrl(response: ResponseAPDU): String {
        return String(response.data, Charsets.UTF_8).substring(
            String(
                response.data,
                Charsets.UTF_8,
            ).indexOf("http://"),
            String(
                response.data,
                Charsets.UTF_8,
            ).indexOf(".xml") + 4,
        )
    }

    fun parseTrustPoints(
        response: ResponseAPDU,
    ): String {
        // Uses the full response bytes, status word included, and reads byte 1 as a length. That
        // many bytes are taken from index 2: if byte 1 is 3, bytes 2 until 5 are decoded.
        val bytes = response.bytes.copyOfRange(2, response.bytes[1] + 2)
        return String(bytes, Charsets.UTF_8)
    }
}

/*
 * Makes bold the first place where boldText occurs in text, and returns the text unstyled when
 * boldText is absent.
 */
package sk.telvotec.base.utils.common

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan

object SpannableUtils {

    fun getSpannableSubTextBold(text: String, boldText: String): SpannableString {
        val spannableText = SpannableString(text)
        // Only this first match is styled; later repeats stay plain.
        val subStart = text.indexOf(boldText)
        if (subStart < 0) {
            return spannableText
        }
        val subEnd = subStart + boldText.length
        spannableText.setSpan(
            StyleSpan(Typeface.BOLD),
            subStart,
            subEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableText
    }

}

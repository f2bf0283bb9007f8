/*
 * Looks up string resources from a Context, returning empty or fallback text when a lookup cannot
 * succeed.
 */
package sk.telvotec.base.utils.common

import android.content.Context
import androidx.annotation.StringRes

object StringUtils {

    const val EMPTY_STRING = ""

    /**
     * Resource ID 0 gives the empty string, and a null context gives null.
     */
    fun getString(context: Context?, @StringRes resId: Int) =
        if (resId == 0)  {
            EMPTY_STRING
        } else {
            context?.getString(resId)
        }

    fun getStringByName(context: Context?, stringPrefix: String = "", stringName: String): String {
        // The replacements apply only to stringName, not to stringPrefix, e.g. "Fee (net)" becomes
        // "Fee__net_".
        val name = stringPrefix + stringName
            .replace(" ", "_")
            .replace(")", "_")
            .replace("(", "_")
            .replace("&", "_")
            .replace("-", "_")
            .replace("/", "_")
        val resId = context?.resources?.getIdentifier(name, "string", context.packageName)
        // When the lookup fails, the original stringName is returned without the replacements.
        return if (context != null && resId != null && resId != 0) context.getString(resId) ?: stringName else stringName
    }
}

/*
 * Maps a PIN action to its localized success text from the core string resources.
 */
package sk.telvotec.pinmanagement.utils

import android.content.Context
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.PINAction

object StringUtils {

    const val EMPTY_STRING = ""


    /**
     * Strings are resolved through the passed context, so the text follows that context's locale.
     */
    fun getPINActionSuccessMessage(context: Context, pinAction: PINAction): String {
        return when (pinAction) {
            PINAction.PUK_CHANGE -> context.getString(R.string.pinmanagement_success_PukChanged)

            PINAction.PUK_UNSUSPEND -> {
                context.getString(R.string.pinmanagement_success_PukUnsuspended)
            }

            // Both BOK change variants report the same success message.
            PINAction.BOK_CHANGE   , PINAction.BOK_CHANGE_WITH_PUK-> {
                context.getString(R.string.pinmanagement_success_BokChanged)
            }

            PINAction.BOK_UNSUSPEND -> {
                context.getString(R.string.pinmanagement_success_BokUnsuspended)
            }

            PINAction.BOK_UNBLOCK -> {
                context.getString(R.string.pinmanagement_success_BokUnblocked)
            }

            PINAction.KEP_CHANGE -> {
                context.getString(R.string.pinmanagement_success_KepChanged)

            }

            PINAction.KEP_UNBLOCK -> {
                context.getString(R.string.pinmanagement_success_KepUnblocked)
            }


            else -> {
                // Any action not listed above yields an empty string instead of a message.
                EMPTY_STRING
            }
        }
    }


}

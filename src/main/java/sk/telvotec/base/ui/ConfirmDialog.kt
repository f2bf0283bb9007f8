/*
 * Builds a two-button confirmation as an AlertDialog from the fragment's arguments. Builder writes
 * each text into a Bundle as a resource id or as a string, and build attaches that Bundle as the
 * arguments. The texts therefore come back when the dialog is recreated. onCreateDialog resolves
 * each pair of keys through Bundle.getText.
 */
package sk.telvotec.base.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Dialog with a title, a message, a positive and a negative button; both buttons close it. Texts
 * are given either as resource ids or as strings; a set resource id wins.
 */
class ConfirmDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getText(requireContext(), EXTRA_TITLE, EXTRA_TITLE_RES_ID))
            .setMessage(args.getText(requireContext(), EXTRA_MESSAGE, EXTRA_MESSAGE_RES_ID))
            .setPositiveButton(args.getText(requireContext(), EXTRA_POSITIVE, EXTRA_POSITIVE_RES_ID), null)
            .setNegativeButton(args.getText(requireContext(), EXTRA_NEGATIVE, EXTRA_NEGATIVE_RES_ID), null)
            .create()
    }

    class Builder {
        private val args = Bundle()

        /**
         * Each setter returns the Builder for chaining. Setting both forms of one text is allowed,
         * and getText then uses the resource id.
         */
        fun setTitleResId(titleResId: Int) = apply { args.putInt(EXTRA_TITLE_RES_ID, titleResId) }
        fun setMessageResId(messageResId: Int) = apply { args.putInt(EXTRA_MESSAGE_RES_ID, messageResId) }
        fun setPositiveButtonTextResId(positiveResId: Int) = apply { args.putInt(EXTRA_POSITIVE_RES_ID, positiveResId) }
        fun setNegativeButtonTextResId(negativeResId: Int) = apply { args.putInt(EXTRA_NEGATIVE_RES_ID, negativeResId) }
        fun setTitle(title: String) = apply { args.putString(EXTRA_TITLE, title) }
        fun setMessage(message: String) = apply { args.putString(EXTRA_MESSAGE, message) }
        fun setPositiveButtonText(positive: String) = apply { args.putString(EXTRA_POSITIVE, positive) }
        fun setNegativeButtonText(negative: String) = apply { args.putString(EXTRA_NEGATIVE, negative) }
        fun setTag(tag: String) = apply { args.putString(EXTRA_TAG, tag) }

        /**
         * Only the arguments carry the texts, so a dialog rebuilt after recreation shows the same
         * content.
         */
        fun build() = ConfirmDialog().also { it.arguments = args }
    }

    companion object {
        /**
         * Keys that share a name with MessageDialog's keys also share its string values.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_TITLE_RES_ID = "title_res_id"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_MESSAGE_RES_ID = "message_res_id"
        const val EXTRA_POSITIVE = "positive"
        const val EXTRA_POSITIVE_RES_ID = "positive_res_id"
        const val EXTRA_NEGATIVE = "negative"
        const val EXTRA_NEGATIVE_RES_ID = "negative_res_id"
        const val EXTRA_TAG = "tag"
    }
}

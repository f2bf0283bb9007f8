/*
 * Builds a one-button message as an AlertDialog from the fragment's arguments, which Builder fills
 * with resource ids or strings and build attaches. Also declares Bundle.getText, which
 * ConfirmDialog in the same package uses in the same way to pick each text.
 */
package sk.telvotec.base.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Dialog with a title, a message and one button that closes it. Texts are given either as
 * resource ids or as strings; a set resource id wins.
 */
class MessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getText(requireContext(), EXTRA_TITLE, EXTRA_TITLE_RES_ID))
            .setMessage(args.getText(requireContext(), EXTRA_MESSAGE, EXTRA_MESSAGE_RES_ID))
            .setPositiveButton(args.getText(requireContext(), EXTRA_BUTTON_TEXT, EXTRA_BUTTON_TEXT_RES_ID), null)
            .create()
    }

    class Builder {
        private val args = Bundle()

        /**
         * Setters chain. For example, setTitle("Error").setTitleResId(id) shows the resource's
         * text, because getText checks the id first.
         */
        fun setTitleResId(titleResId: Int) = apply { args.putInt(EXTRA_TITLE_RES_ID, titleResId) }
        fun setMessageResId(messageResId: Int) = apply { args.putInt(EXTRA_MESSAGE_RES_ID, messageResId) }
        fun setButtonTextResId(buttonTextResId: Int) = apply { args.putInt(EXTRA_BUTTON_TEXT_RES_ID, buttonTextResId) }
        fun setTitle(title: String) = apply { args.putString(EXTRA_TITLE, title) }
        fun setMessage(message: String) = apply { args.putString(EXTRA_MESSAGE, message) }
        fun setButtonText(buttonText: String) = apply { args.putString(EXTRA_BUTTON_TEXT, buttonText) }
        fun setTag(tag: String) = apply { args.putString(EXTRA_TAG, tag) }

        /**
         * The texts travel only in the arguments, so a recreated dialog shows the same content.
         */
        fun build() = MessageDialog().also { it.arguments = args }
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_TITLE_RES_ID = "title_res_id"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_MESSAGE_RES_ID = "message_res_id"
        const val EXTRA_BUTTON_TEXT = "button_text"
        const val EXTRA_BUTTON_TEXT_RES_ID = "button_text_res_id"
        const val EXTRA_TAG = "tag"
    }
}

/**
 * The text under keyResId when that id is set, else the string under keyText.
 */
internal fun Bundle.getText(context: Context, keyText: String, keyResId: String): String? {
    // getInt defaults to 0, and 0 is never a valid resource id, so 0 means unset. With neither key
    // set, the result is null.
    val resId = getInt(keyResId, 0)
    return if (resId != 0) context.getString(resId) else getString(keyText)
}

/*
 * Shows a plain ProgressBar inside an AlertDialog, built through an empty Builder.
 */
package sk.telvotec.base.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Progress indicator that the user cannot close; it stays until it is dismissed or its host goes.
 */
class LoadingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set on the DialogFragment, so neither back nor a tap outside dismisses the dialog.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setView(ProgressBar(requireContext()))
            .create()
    }

    class Builder {
        fun build() = LoadingDialog()
    }
}

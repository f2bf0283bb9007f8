/*
 * Builds and shows the program's message, confirm and loading dialogs, one builder chain per call.
 * Each dialog kind has overloads that take string resource IDs or literal strings, each with and
 * without a caller tag. Every call creates a new dialog instance, and nothing here checks whether
 * one is already on screen. The name passed to show is always the dialog class's name, whatever
 * tag the caller gives.
 */
package sk.telvotec.base.utils.common

import androidx.fragment.app.FragmentManager
import sk.telvotec.base.ui.ConfirmDialog
import sk.telvotec.base.ui.LoadingDialog
import sk.telvotec.base.ui.MessageDialog

object DialogUtils {

    /**
     * Shows a one-button message from resource IDs; the builder gets the IDs unresolved, so this
     * method needs no Context.
     */
    fun showMessageDialog(titleResId: Int, messageResId: Int, buttonTextResId: Int, fragmentManager: FragmentManager) {
        MessageDialog.Builder()
            .setTitleResId(titleResId)
            .setMessageResId(messageResId)
            .setButtonTextResId(buttonTextResId)
            .build()
            .show(fragmentManager, MessageDialog::class.java.name)
    }

    fun showMessageDialog(
        titleResId: Int,
        messageResId: Int,
        buttonTextResId: Int,
        fragmentManager: FragmentManager,
        tag: String
    ) {
        // The caller's tag reaches the builder only through setTag; show still gets
        // MessageDialog's class name, so dialogs with different tags share that name in the
        // fragment manager.
        MessageDialog.Builder()
            .setTitleResId(titleResId)
            .setMessageResId(messageResId)
            .setButtonTextResId(buttonTextResId)
            .setTag(tag)
            .build()
            .show(fragmentManager, MessageDialog::class.java.name)
    }

    /**
     * Same dialog as the resource-ID form, but with ready-made text such as strings built at
     * runtime that have no resource.
     */
    fun showMessageDialog(
        titleString: String,
        messageString: String,
        buttonString: String,
        fragmentManager: FragmentManager
    ) {
        MessageDialog.Builder()
            .setTitle(titleString)
            .setMessage(messageString)
            .setButtonText(buttonString)
            .build()
            .show(fragmentManager, MessageDialog::class.java.name)
    }

    fun showMessageDialog(
        titleString: String,
        messageString: String,
        buttonString: String,
        fragmentManager: FragmentManager,
        tag: String
    ) {
        // As above, setTag carries the caller's tag while show keeps the class name.
        MessageDialog.Builder()
            .setTitle(titleString)
            .setMessage(messageString)
            .setButtonText(buttonString)
            .setTag(tag)
            .build()
            .show(fragmentManager, MessageDialog::class.java.name)
    }

    /**
     * Two-button form; positiveResId and negativeResId go to the positive and negative button
     * texts in that order, so swapping the arguments swaps the button labels.
     */
    fun showConfirmDialog(
        titleResId: Int,
        messageResId: Int,
        positiveResId: Int,
        negativeResId: Int,
        fragmentManager: FragmentManager
    ) {
        ConfirmDialog.Builder()
            .setTitleResId(titleResId)
            .setMessageResId(messageResId)
            .setPositiveButtonTextResId(positiveResId)
            .setNegativeButtonTextResId(negativeResId)
            .build()
            .show(fragmentManager, ConfirmDialog::class.java.name)
    }

    fun showConfirmDialog(
        titleResId: Int,
        messageResId: Int,
        positiveResId: Int,
        negativeResId: Int,
        fragmentManager: FragmentManager,
        tag: String
    ) {
        // setTag is the only place the caller's tag goes; show names every ConfirmDialog the same
        // way.
        ConfirmDialog.Builder()
            .setTitleResId(titleResId)
            .setMessageResId(messageResId)
            .setPositiveButtonTextResId(positiveResId)
            .setNegativeButtonTextResId(negativeResId)
            .setTag(tag)
            .build()
            .show(fragmentManager, ConfirmDialog::class.java.name)
    }

    fun showConfirmDialog(
        titleString: String,
        messageString: String,
        positiveButtonString: String,
        negativeButtonString: String,
        fragmentManager: FragmentManager
    ) {
        // Literal-string form of the two-button dialog, with the same argument order as the
        // resource-ID form.
        ConfirmDialog.Builder()
            .setTitle(titleString)
            .setMessage(messageString)
            .setPositiveButtonText(positiveButtonString)
            .setNegativeButtonText(negativeButtonString)
            .build()
            .show(fragmentManager, ConfirmDialog::class.java.name)
    }

    fun showConfirmDialog(
        titleString: String,
        messageString: String,
        positiveButtonString: String,
        negativeButtonString: String,
        fragmentManager: FragmentManager,
        tag: String
    ) {
        ConfirmDialog.Builder()
            .setTitle(titleString)
            .setMessage(messageString)
            .setPositiveButtonText(positiveButtonString)
            .setNegativeButtonText(negativeButtonString)
            .setTag(tag)
            .build()
            .show(fragmentManager, ConfirmDialog::class.java.name)
    }

    /**
     * The loading dialog takes no text or tag, so the builder is used with its defaults.
     */
    fun showLoadingDialog(fragmentManager: FragmentManager) {
        LoadingDialog.Builder()
            .build()
            .show(fragmentManager, LoadingDialog::class.java.name)
    }
}

/*
 * Base for bottom sheet dialogs whose content comes from a view binding and whose inputs come from
 * the fragment's argument Bundle. In onCreate it applies the subclass theme, then calls
 * getParameters and setListeners in that order. onCreateView stores the binding, and onViewCreated
 * hands off to onViewReady. show adds no second sheet under a tag that is already in use.
 */
package sk.telvotec.base.base.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheetDialogFragment<BINDING : ViewBinding> : BottomSheetDialogFragment() {
    var _binding: BINDING? = null
    /**
     * Throws a NullPointerException if read before onCreateView assigns _binding.
     */
    val binding: BINDING get() = _binding!!
    lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>

    /**
     * A failed cast is rethrown with a message naming the activity and the expected type; a null
     * activity gives null.
     */
    open fun <E> getActivityListener(clazz: Class<E>): E? {
        try {
            return clazz.cast(activity)
        } catch (e: ClassCastException) {
            throw ClassCastException(String.format("%s must implement %s", activity, clazz))
        }
    }

    /**
     * Same as getActivityListener, but checks the parent fragment.
     */
    open fun <E> getParentFragmentListener(clazz: Class<E>): E? {
        try {
            return clazz.cast(parentFragment)
        } catch (e: ClassCastException) {
            throw ClassCastException(String.format("%s must implement %s", parentFragment, clazz))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to come before the dialog is created, or the theme would not apply to it.
        setStyle(STYLE_NORMAL, getDialogTheme())
        getParameters()
        setListeners()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onViewReady()
    }

    open fun onViewReady() {}

    abstract fun getDialogTheme(): Int

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BINDING

    abstract fun getParameters()

    abstract fun setListeners()

    override fun show(manager: FragmentManager, tag: String?) {
        // A fragment already registered under this tag blocks a duplicate show.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag)
        }
    }

    open fun setSoftInputVisible() {
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    open fun getArgsExtraString(keyText: String?, keyResId: String?, defaultValue: String?): String? {
        var value = defaultValue
        arguments?.let {
            // A nonzero resource id under keyResId wins and is turned into text. A zero or missing
            // id falls back to the string under keyText, or to defaultValue.
            value = if (it.getInt(keyResId, 0) == 0) it.getString(keyText, defaultValue) else getString(it.getInt(keyResId))
        }
        return value
    }

    open fun getArgsExtraInt(key: String?, defaultValue: Int): Int {
        // Null arguments or a missing key both give defaultValue.
        return arguments?.getInt(key, defaultValue) ?: defaultValue
    }

    open fun getArgsExtraDouble(key: String?, defaultValue: Double): Double {
        return arguments?.getDouble(key, defaultValue) ?: defaultValue
    }

    companion object {
        const val EXTRA_TAG = "tag"
    }
}

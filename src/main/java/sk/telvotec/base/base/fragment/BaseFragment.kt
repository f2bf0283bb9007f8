/*
 * Base fragment that inflates a view binding, reaches its activity as a typed handler and keeps
 * its parameters in the arguments Bundle. The Bundle created in the constructor is the one that
 * parameter delegates hold. For that reason, setArguments merges any later Bundle into it and does
 * not replace it.
 */
package sk.telvotec.base.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import sk.telvotec.base.base.activity.BaseHandler
import sk.telvotec.base.utils.helpers.InstanceStateProvider

abstract class BaseFragment<BINDING : ViewBinding, HANDLER : BaseHandler> : Fragment() {
    var _binding: BINDING? = null
    /**
     * Throws NullPointerException if read before onCreateView assigns _binding.
     */
    val binding: BINDING get() = _binding!!

    /**
     * The hosting activity, which implements this fragment's handler interface.
     */
    @Suppress("UNCHECKED_CAST")
    val handler: HANDLER get() = activity as HANDLER

    init {
        // Parameters are written to the arguments right after construction, so the Bundle exists
        // from the start and is kept across recreation.
        arguments = Bundle()
    }

    /**
     * Delegate for parameters kept in the fragment's arguments under the property name.
     */
    fun <T> notNullParameter(): InstanceStateProvider.NotNull<T> = InstanceStateProvider.NotNull(requireArguments())

    /**
     * The parameter delegates keep the Bundle made at construction, so arguments restored after a
     * recreation are copied into it.
     */
    override fun setArguments(args: Bundle?) {
        val current = arguments
        // The first call, from init, finds no Bundle and goes to super. A later, different Bundle
        // is copied in: restored arguments {a=1} are merged into the held Bundle, so the delegates
        // see a=1. A null Bundle, or the same one, goes to super.
        if (current != null && args != null && current !== args) {
            current.putAll(args)
        } else {
            super.setArguments(args)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // binding can be read from here on.
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    /**
     * Views are set up first, then the observers are attached, then the view model is started.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady()
        subscribeToData()
        onViewModelReady()
    }

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BINDING

    open fun onViewReady() {}

    open fun onViewModelReady() {}

    open fun subscribeToData() {}
}

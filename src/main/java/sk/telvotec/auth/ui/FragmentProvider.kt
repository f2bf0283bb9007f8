/*
 * Returns the same fixed Fragment wherever a fragment producer is needed.
 */
package sk.telvotec.auth.ui

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}

/*
 * Supplies a fixed Fragment as a zero-argument function, returning the same instance every call.
 */
package sk.telvotec.pinmanagement.ui

import androidx.fragment.app.Fragment

private class EIDPinManagementFragmentHostProvider(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}

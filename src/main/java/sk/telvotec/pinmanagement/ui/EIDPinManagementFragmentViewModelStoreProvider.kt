/*
 * Supplies the owner's ViewModelStore, calling ownerProducer on every invoke instead of keeping
 * the store.
 */
package sk.telvotec.pinmanagement.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

private class EIDPinManagementFragmentViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}

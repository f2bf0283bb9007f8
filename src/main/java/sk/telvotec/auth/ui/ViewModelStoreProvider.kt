/*
 * Supplies a ViewModelStore by calling the owner producer on each invocation, so the store comes
 * from the owner current at that moment.
 */
package sk.telvotec.auth.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke() = ownerProducer().viewModelStore
}

/*
 * Builds a ViewModelProvider.Factory for EIDPinManagementViewModel through Koin on each invoke,
 * calling ownerProducer only at that point. The qualifier, the optional parameter producer and the
 * scope are passed to getViewModelFactory unchanged.
 */
package sk.telvotec.pinmanagement.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

private class EIDPinManagementFragmentViewModelFactoryProvider(
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope
) : Function0<ViewModelProvider.Factory> {
    /**
     * The opt-in is needed because getViewModelFactory is marked as Koin internal API.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ViewModelProvider.Factory {
        return getViewModelFactory(ownerProducer(), EIDPinManagementViewModel::class, qualifier, parameters, scope = scope)
    }
}

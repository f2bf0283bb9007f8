/*
 * Creates a Koin ViewModelProvider.Factory for EIDAuthenticationViewModel on each call. It
 * resolves the owner through its producer only when a factory is requested.
 */
package sk.telvotec.auth.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Koin gets the qualifier, parameters and scope unchanged, and parameters may be null when the
 * view model takes no injected arguments.
 */
class AuthenticationViewModelFactory(
    private val owner: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope
) : () -> ViewModelProvider.Factory {
    /**
     * Koin marks getViewModelFactory as an internal API, so the opt-in is needed.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ViewModelProvider.Factory {
        // Koin factory for EIDAuthenticationViewModel, without saved state bundle
        return getViewModelFactory(owner(), EIDAuthenticationViewModel::class, qualifier, parameters, null, scope)
    }
}

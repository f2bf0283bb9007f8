/*
 * Registers the two PIN-management view models with Koin. Their dependencies are resolved by type
 * from the modules loaded into the same app.
 */
package sk.telvotec.pinmanagement.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import sk.telvotec.pinmanagement.ui.EIDPinManagementViewModel
import sk.telvotec.pinmanagement.ui.newPin.EIDNewPinViewModel

val viewModelModule = module {
    // Arguments are positional, so their order must match the constructor's parameters.
    viewModel {
        EIDPinManagementViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    // A missing registration for any of the four dependencies only fails when this view model is
    // first requested.
    viewModel { EIDNewPinViewModel(get(), get(), get(), get()) }
}

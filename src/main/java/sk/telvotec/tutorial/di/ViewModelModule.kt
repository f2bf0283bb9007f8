/*
 * Registers the NFC test view model, built from two Koin-resolved dependencies.
 */
package sk.telvotec.tutorial.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import sk.telvotec.tutorial.ui.nfcTest.EIDNfcTestViewModel

val viewModelModule = module {
    viewModel { EIDNfcTestViewModel(get(), get()) }
}

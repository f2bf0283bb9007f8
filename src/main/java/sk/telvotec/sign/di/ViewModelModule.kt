/*
 * Koin module that builds the four EID view models as factories, so every request yields a new
 * instance.
 */
package sk.telvotec.sign.di

import org.koin.dsl.module
import sk.telvotec.sign.ui.certificateDetail.EIDCertificateDetailViewModel
import sk.telvotec.sign.ui.certificates.EIDCertificatesViewModel
import sk.telvotec.sign.ui.decrypt.EIDDecryptViewModel
import sk.telvotec.sign.ui.sign.EIDSignViewModel

val viewModelModule = module {
    // Each get() resolves one constructor argument by its type from the Koin graph.
    factory { EIDCertificatesViewModel(get(), get(), get(), get(), get()) }
    factory { EIDCertificateDetailViewModel(get()) }
    factory { EIDSignViewModel(get(), get(), get(), get(), get(), get(), get()) }
    factory { EIDDecryptViewModel(get(), get(), get(), get(), get(), get()) }
}

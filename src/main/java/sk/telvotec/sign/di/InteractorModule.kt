/*
 * Declares Koin modules that build a four-layer chain in which APIs feed services, services feed
 * repositories and repositories feed use cases. Each layer reaches the one below only through get
 * with the interface type. APIs, services and repositories are singletons, so every use case
 * shares one CardRepository and one CertificatesRepository, along with whatever state they hold.
 * Use cases are factories, so a new one is built on each request. Retrofit, AppDispatchers,
 * Context and TimberCrashLogger are resolved here but not defined, so the graph that loads these
 * modules must define them or the first lookup that needs them fails.
 */
package sk.telvotec.sign.di

import android.content.Context
import org.koin.dsl.module
import retrofit2.Retrofit
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.interactors.card.api.CardApi
import sk.telvotec.core.interactors.card.api.CardApiImpl
import sk.telvotec.core.interactors.card.service.CardApiService
import sk.telvotec.core.interactors.card.service.CardApiServiceImpl
import sk.telvotec.core.interactors.network.api.CertificatesApi
import sk.telvotec.core.interactors.network.service.CertificatesService
import sk.telvotec.core.interactors.network.service.CertificatesServiceImpl
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.interactors.repository.CardRepositoryImpl
import sk.telvotec.core.interactors.repository.CertificatesRepository
import sk.telvotec.core.interactors.repository.CertificatesRepositoryImpl
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCaseImpl
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCaseImpl
import sk.telvotec.core.interactors.usecase.certificates.GetCertificatesUseCase
import sk.telvotec.core.interactors.usecase.certificates.GetCertificatesUseCaseImpl
import sk.telvotec.core.interactors.usecase.decryptData.DecryptDataUseCase
import sk.telvotec.core.interactors.usecase.decryptData.DecryptDataUseCaseImpl
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCaseImpl
import sk.telvotec.core.interactors.usecase.selectApp.SelectAppUseCase
import sk.telvotec.core.interactors.usecase.selectApp.SelectAppUseCaseImpl
import sk.telvotec.core.interactors.usecase.signData.SignDataUseCase
import sk.telvotec.core.interactors.usecase.signData.SignDataUseCaseImpl
import sk.telvotec.core.interactors.usecase.veirfyPIN.VerifyKEPUseCase
import sk.telvotec.core.interactors.usecase.veirfyPIN.VerifyKEPUseCaseImpl
import sk.telvotec.sign.interactors.usecase.VerifyCertificateUseCase
import sk.telvotec.sign.interactors.usecase.VerifyCertificateUseCaseImpl

val apiModule = module {
    // The card API is built with no injected dependencies, unlike the certificates API, which
    // depends on Retrofit.
    single<CardApi> {
        CardApiImpl()
    }

    single<CertificatesApi> {
        // Retrofit generates this interface's implementation at runtime from its annotations,
        // using the shared Retrofit instance's base URL and converters; as a single, this happens
        // once, on first request.
        get<Retrofit>().create(CertificatesApi::class.java)
    }
}

val serviceModule = module {
    // Each service wraps exactly one API from apiModule, so resolving a service is what triggers
    // the lazy creation of its API singleton.
    single<CardApiService> {
        CardApiServiceImpl(
            appDispatchers = get<AppDispatchers>(),
            api = get<CardApi>()
        )
    }

    single<CertificatesService> {
        CertificatesServiceImpl(
            appDispatchers = get<AppDispatchers>(),
            api = get<CertificatesApi>()
        )
    }
}

val repositoryModule = module {

    // Repositories are the only link from use cases to the services, so rebinding one here changes
    // the data source for every use case that depends on it.
    single<CardRepository> {
        CardRepositoryImpl(cardApiService = get<CardApiService>())
    }

    single<CertificatesRepository> {
        CertificatesRepositoryImpl(certificatesService = get<CertificatesService>())
    }
}

val useCaseModule = module {

    // Only this use case also takes a Context and the crash logger besides its repository, so a
    // Context must be registered in the graph before it is requested.
    factory<GetCardProfileUseCase> {
        GetCardProfileUseCaseImpl(
            appDispatchers = get<AppDispatchers>(),
            context = get<Context>(),
            cardRepository = get<CardRepository>(),
            timberLogger = get<TimberCrashLogger>()
        )
    }

    factory<GetBOKStateUseCase> {
        GetBOKStateUseCaseImpl(cardRepository = get<CardRepository>())
    }

    // Like the other card use cases, this factory wraps the shared CardRepository, so two callers
    // get different use case objects that still act on the same repository.
    factory<PerformPACEUseCase> {
        PerformPACEUseCaseImpl(cardRepository = get<CardRepository>())
    }

    factory<GetCertificatesUseCase> {
        GetCertificatesUseCaseImpl(cardRepository = get<CardRepository>())
    }

    factory<SelectAppUseCase> {
        SelectAppUseCaseImpl(cardRepository = get<CardRepository>())
    }

    factory<VerifyKEPUseCase> {
        VerifyKEPUseCaseImpl(cardRepository = get<CardRepository>())
    }

    factory<SignDataUseCase> {
        SignDataUseCaseImpl(cardRepository = get<CardRepository>())
    }

    factory<DecryptDataUseCase> {
        DecryptDataUseCaseImpl(cardRepository = get<CardRepository>())
    }

    // This is the only use case from the app's own package, and the only one built on
    // CertificatesRepository rather than CardRepository.
    factory<VerifyCertificateUseCase> {
        VerifyCertificateUseCaseImpl(certificatesRepository = get<CertificatesRepository>())
    }
}

/*
 * Registers Koin definitions in four modules for a layered chain: each use case gets repositories,
 * each repository gets a service, and each service gets a dispatcher set and an API. Use cases are
 * factories, so every injection builds a new object. Repositories, services and APIs are
 * singletons shared by all use cases. Dispatchers, context, logger and the Retrofit instance are
 * not defined here, so another loaded module must supply them or resolution fails at runtime.
 */
package sk.telvotec.auth.di

import org.koin.dsl.module
import retrofit2.Retrofit
import sk.telvotec.auth.interactors.network.api.AuthenticationApi
import sk.telvotec.auth.interactors.network.service.AuthenticationService
import sk.telvotec.auth.interactors.network.service.AuthenticationServiceImpl
import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.auth.interactors.repository.AuthenticationRepositoryImpl
import sk.telvotec.auth.interactors.usecase.cancelEac.CancelEacUseCase
import sk.telvotec.auth.interactors.usecase.cancelEac.CancelEacUseCaseImpl
import sk.telvotec.auth.interactors.usecase.executeAPDUs.ExecuteAPDUsUseCase
import sk.telvotec.auth.interactors.usecase.executeAPDUs.ExecuteAPDUsUseCaseImpl
import sk.telvotec.auth.interactors.usecase.initEAC.InitEacUseCase
import sk.telvotec.auth.interactors.usecase.initEAC.InitEacUseCaseImpl
import sk.telvotec.auth.interactors.usecase.initSession.InitSessionUseCase
import sk.telvotec.auth.interactors.usecase.initSession.InitSessionUseCaseImpl
import sk.telvotec.auth.interactors.usecase.startEac.StartEacUseCase
import sk.telvotec.auth.interactors.usecase.startEac.StartEacUseCaseImpl
import sk.telvotec.core.interactors.card.api.CardApi
import sk.telvotec.core.interactors.card.api.CardApiImpl
import sk.telvotec.core.interactors.card.service.CardApiService
import sk.telvotec.core.interactors.card.service.CardApiServiceImpl
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.interactors.repository.CardRepositoryImpl
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCaseImpl
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCaseImpl
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCaseImpl

/**
 * Factory scope means a use case keeps no state between screens or calls that inject it
 * separately.
 */
val useCaseModule = module {
    factory<GetCardProfileUseCase> {
        GetCardProfileUseCaseImpl(
            appDispatchers = get(),
            context = get(),
            cardRepository = get(),
            timberLogger = get(),
        )
    }

    factory<InitEacUseCase> {
        InitEacUseCaseImpl(
            authenticationRepository = get(),
            timberLogger = get(),
        )
    }

    // Each bare get() takes its type from the constructor parameter at that position, so these
    // lines need no change when arguments are renamed.
    factory<InitSessionUseCase> { InitSessionUseCaseImpl(get(), get(), get(), get()) }
    factory<GetBOKStateUseCase> { GetBOKStateUseCaseImpl(cardRepository = get()) }
    factory<PerformPACEUseCase> { PerformPACEUseCaseImpl(cardRepository = get()) }
    factory<StartEacUseCase> { StartEacUseCaseImpl(get(), get(), get()) }
    factory<ExecuteAPDUsUseCase> { ExecuteAPDUsUseCaseImpl(get(), get(), get()) }
    factory<CancelEacUseCase> { CancelEacUseCaseImpl(get()) }

}

/**
 * Both repositories are single definitions, so Koin builds each one lazily on first request and
 * reuses that instance from then on.
 */
val repositoryModule = module {

    single<CardRepository> {
        CardRepositoryImpl(
            cardApiService = get(),
        )
    }

    single<AuthenticationRepository> {
        AuthenticationRepositoryImpl(
            authenticationService = get(),
        )
    }
}

/**
 * In each service, api = get() resolves CardApi or AuthenticationApi from the parameter's declared
 * type.
 */
val serviceModule = module {
    single<CardApiService> {
        CardApiServiceImpl(
            appDispatchers = get(),
            api = get(),
        )
    }

    single<AuthenticationService> {
        AuthenticationServiceImpl(
            appDispatchers = get(),
            api = get(),
        )
    }
}

val apiModule = module {
    single<CardApi>(
    ) {
        CardApiImpl()
    }

    single<AuthenticationApi>(
    ) {
        // Retrofit builds a runtime proxy for the interface, using the base URL and converters of
        // the Retrofit definition registered elsewhere.
        get<Retrofit>().create(AuthenticationApi::class.java)
    }

}

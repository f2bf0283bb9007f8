/*
 * Declares Koin modules that bind card API, service and repository interfaces to implementations
 * as app-wide singletons, and use cases as factories that give a fresh instance per injection.
 * Each get() is resolved by type from whichever loaded module binds it.
 */
package sk.telvotec.tutorial.di

import org.koin.dsl.module
import sk.telvotec.core.interactors.card.api.CardApi
import sk.telvotec.core.interactors.card.api.CardApiImpl
import sk.telvotec.core.interactors.card.service.CardApiService
import sk.telvotec.core.interactors.card.service.CardApiServiceImpl
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.interactors.repository.CardRepositoryImpl
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCaseImpl
import sk.telvotec.tutorial.interactors.usecase.TestUseCase
import sk.telvotec.tutorial.interactors.usecase.TestUseCaseImpl

val apiModule = module {
    single<CardApi> { CardApiImpl() }
}

val serviceModule = module {
    single<CardApiService> { CardApiServiceImpl(get(), get()) }
}

val repositoryModule = module {
    single<CardRepository> { CardRepositoryImpl(get()) }
}

val useCaseModule = module {
    // Creation fails at first request if any of these four parameter types has no binding in a
    // loaded module.
    factory<GetCardProfileUseCase> { GetCardProfileUseCaseImpl(get(), get(), get(), get()) }
    factory<TestUseCase> { TestUseCaseImpl(get()) }
}

/*
 * Declares the Koin modules that wire the card-access stack: use cases depend on CardRepository,
 * which wraps CardApiService, which in turn uses dispatchers and the CardApi. Use cases are
 * factories, so each injection builds a fresh instance. The repository, service and API are
 * singles shared across the Koin context. All four modules must be loaded together, along with
 * definitions for dispatchers, context and crash logger, or a get() call fails when it is
 * resolved.
 */
package sk.telvotec.pinmanagement.di

import org.koin.dsl.module
import sk.telvotec.core.interactors.card.api.CardApi
import sk.telvotec.core.interactors.card.api.CardApiImpl
import sk.telvotec.core.interactors.card.service.CardApiService
import sk.telvotec.core.interactors.card.service.CardApiServiceImpl
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.core.interactors.repository.CardRepositoryImpl
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCaseImpl
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.bok.change.ChangeBOKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.bok.change.ChangeBOKUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.bok.changeWithPuk.ChangeBOKWithPUKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.bok.changeWithPuk.ChangeBOKWithPUKUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.bok.unblock.UnblockBOKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.bok.unblock.UnblockBOKUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.getPINState.GetPinStateUseCase
import sk.telvotec.pinmanagement.interactors.usecase.getPINState.GetPinStateUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.kep.change.ChangeKEPUseCase
import sk.telvotec.pinmanagement.interactors.usecase.kep.change.ChangeKEPUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.kep.unblock.UnblockKEPUseCase
import sk.telvotec.pinmanagement.interactors.usecase.kep.unblock.UnblockKEPUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.puk.change.ChangePUKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.puk.change.ChangePUKUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.puk.verify.VerifyPUKUseCase
import sk.telvotec.pinmanagement.interactors.usecase.puk.verify.VerifyPUKUseCaseImpl
import sk.telvotec.pinmanagement.interactors.usecase.unsuspend.UnSuspendPINUseCase
import sk.telvotec.pinmanagement.interactors.usecase.unsuspend.UnSuspendPINUseCaseImpl

// Use cases
val useCaseModule = module {
    // Each bare get() takes its type from the matching constructor parameter, so the four lookups
    // follow the constructor's parameter order.
    factory<GetCardProfileUseCase> {
        // dispatchers, context, card repository, crash logger
        GetCardProfileUseCaseImpl(
            get(),
            get(),
            get(),
            get()
        )
    }
    // The named argument keeps this binding correct if the constructor's parameters are reordered,
    // and the repository passed in is the shared single from repositoryModule.
    factory<PerformPACEUseCase> { PerformPACEUseCaseImpl(cardRepository = get()) }
    // Unlike its neighbours, this passes get() by position, so it resolves whatever type the
    // constructor's first parameter has.
    factory<GetPinStateUseCase> { GetPinStateUseCaseImpl(get()) }
    // These PIN and PUK use cases all receive the same CardRepository instance, so any state it
    // holds is shared between them.
    factory<UnblockBOKUseCase> { UnblockBOKUseCaseImpl(cardRepository = get()) }
    factory<ChangeBOKUseCase> { ChangeBOKUseCaseImpl(cardRepository = get()) }
    factory<ChangeBOKWithPUKUseCase> { ChangeBOKWithPUKUseCaseImpl(cardRepository = get()) }
    factory<UnblockKEPUseCase> { UnblockKEPUseCaseImpl(cardRepository = get()) }
    factory<ChangeKEPUseCase> { ChangeKEPUseCaseImpl(cardRepository = get()) }
    factory<ChangePUKUseCase> { ChangePUKUseCaseImpl(cardRepository = get()) }
    factory<VerifyPUKUseCase> { VerifyPUKUseCaseImpl(cardRepository = get()) }
    factory<UnSuspendPINUseCase> { UnSuspendPINUseCaseImpl(cardRepository = get()) }
}

// Repositories
val repositoryModule = module {
    // As a single, one CardRepositoryImpl serves every use case factory above for the lifetime of
    // the Koin context.
    single<CardRepository> {
        CardRepositoryImpl(cardApiService = get())
    }
}
// Services
val serviceModule = module {
    // Also a single, so the repository and any other consumer share one service instance.
    single<CardApiService> {
        // dispatchers, card API
        CardApiServiceImpl(get(), get())
    }
}
// API
val apiModule = module {
    single<CardApi> {
        // This takes no dependencies and, being a single, is built on first request and reused
        // after that.
        CardApiImpl()
    }
}

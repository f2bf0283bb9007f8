/*
 * Registers with Koin how to build the eID authentication view model, pulling each of its ten
 * constructor dependencies from definitions made in other modules.
 */
package sk.telvotec.auth.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import sk.telvotec.auth.interactors.usecase.cancelEac.CancelEacUseCase
import sk.telvotec.auth.interactors.usecase.executeAPDUs.ExecuteAPDUsUseCase
import sk.telvotec.auth.interactors.usecase.initEAC.InitEacUseCase
import sk.telvotec.auth.interactors.usecase.initSession.InitSessionUseCase
import sk.telvotec.auth.interactors.usecase.startEac.StartEacUseCase
import sk.telvotec.auth.ui.EIDAuthenticationViewModel
import sk.telvotec.base.utils.loggers.RestLogger
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.interactors.usecase.bokState.GetBOKStateUseCase
import sk.telvotec.core.interactors.usecase.cardProfile.GetCardProfileUseCase
import sk.telvotec.core.interactors.usecase.pace.PerformPACEUseCase

val viewModelModule = module {
    // The viewModel definition ties each instance to an Android ViewModel lifecycle, so a screen
    // keeps the same one across configuration changes.
    viewModel<EIDAuthenticationViewModel> {
        // Arguments are positional, so their order must match the constructor's parameter order; a
        // type with no Koin definition fails only when the view model is first resolved.
        EIDAuthenticationViewModel(
            get<GetCardProfileUseCase>(),
            get<InitEacUseCase>(),
            get<InitSessionUseCase>(),
            get<StartEacUseCase>(),
            get<GetBOKStateUseCase>(),
            get<PerformPACEUseCase>(),
            get<ExecuteAPDUsUseCase>(),
            get<CancelEacUseCase>(),
            get<RestLogger>(),
            get<TimberCrashLogger>(),
        )
    }
}

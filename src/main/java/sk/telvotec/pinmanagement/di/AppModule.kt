/*
 * Registers the PIN-management singletons in this Koin module; each one is created on first
 * request and then reused for as long as that Koin app lives.
 */
package sk.telvotec.pinmanagement.di

import android.content.Context
import org.koin.dsl.module
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.base.utils.managers.preferences.PreferencesImpl

// Koin module with the shared singletons of PIN management: logger, AppDispatchers, Preferences
val appModule = module {

    single { TimberCrashLogger() }

    single { AppDispatchers() }

    // This fails on first use if no Context is registered in Koin.
    single<Preferences> { PreferencesImpl(get<Context>()) }
}

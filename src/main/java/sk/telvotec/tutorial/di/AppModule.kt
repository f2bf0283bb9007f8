/*
 * Declares a Koin module that supplies one shared instance each of the logger, the dispatchers and
 * the preferences, built lazily when first injected.
 */
package sk.telvotec.tutorial.di

import android.content.Context
import org.koin.dsl.module
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.base.utils.managers.preferences.PreferencesImpl

val appModule =
    module {
        single { TimberCrashLogger() }
        single { AppDispatchers() }
        // Bound to the Preferences interface, so injection sites must request that type;
        // get<Context>() fails unless a Context is already registered in Koin.
        single<Preferences> { PreferencesImpl(get<Context>()) }
    }

/*
 * Holds the SDK's own Koin application, kept apart from any global Koin instance, along with the
 * selected environment and a crash logger. start must run before get, or get throws. start records
 * the environment and builds the container from the app and interaction modules.
 */
package sk.telvotec.sign

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.Environment
import sk.telvotec.sign.di.apiModule
import sk.telvotec.sign.di.appModule
import sk.telvotec.sign.di.repositoryModule
import sk.telvotec.sign.di.serviceModule
import sk.telvotec.sign.di.useCaseModule
import sk.telvotec.sign.di.viewModelModule

object EIDSign {

    private var app: KoinApplication? = null

    val appModules: List<Module> = listOf(
        appModule, viewModelModule
    )

    val interactionModules: List<Module> = listOf(
        useCaseModule, repositoryModule, serviceModule, apiModule
    )

    fun start(
        applicationContext: Context,
        environment: Environment
    ) {
        this.environment = environment

        // Calling start again replaces the earlier application with a new one.
        app = koinApplication {
            androidContext(applicationContext)
            modules(appModules + interactionModules)
        }
    }

    fun get(): KoinApplication {
        return app
            ?: throw IllegalStateException("KoinApplication for EIDSign SDK has not been started")
    }

    lateinit var timberLogger: TimberCrashLogger

    /**
     * Lets callers check the lateinit logger before using it, since reading it unset throws.
     */
    val isLoggerInitialized: Boolean
        get() { return ::timberLogger.isInitialized }


    var environment: Environment? = null
}

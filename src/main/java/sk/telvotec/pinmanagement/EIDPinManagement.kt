/*
 * Keeps a private Koin application for the PIN management SDK, apart from any global Koin
 * instance, along with the chosen environment and a logger. start must run before get, which
 * throws IllegalStateException until then. Calling start again replaces both the application and
 * the environment.
 */
package sk.telvotec.pinmanagement

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.Environment
import sk.telvotec.pinmanagement.di.apiModule
import sk.telvotec.pinmanagement.di.appModule
import sk.telvotec.pinmanagement.di.repositoryModule
import sk.telvotec.pinmanagement.di.serviceModule
import sk.telvotec.pinmanagement.di.useCaseModule
import sk.telvotec.pinmanagement.di.viewModelModule

object EIDPinManagement {

    private var app: KoinApplication? = null
    var environment: Environment? = null
    /**
     * Callers must assign this before use; check isLoggerInitialized first to avoid
     * UninitializedPropertyAccessException.
     */
    lateinit var timberLogger: TimberCrashLogger

    private val appModules = listOf(
        appModule,
        viewModelModule
    )

    private val interactionModules = listOf(
        useCaseModule,
        repositoryModule,
        serviceModule,
        apiModule
    )

    fun get(): KoinApplication {
        return app ?: throw IllegalStateException("KoinApplication for EIDPinManagement SDK has not been started")
    }

    fun isLoggerInitialized() = ::timberLogger.isInitialized

    fun start(
        applicationContext: Context,
        environment: Environment
    ) {
        this.environment = environment
        app = koinApplication {
            androidContext(applicationContext)
            // All six modules load into this one application, with the app modules first.
            modules(appModules + interactionModules)
        }
    }
}

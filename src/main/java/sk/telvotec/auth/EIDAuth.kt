/*
 * Keeps one private Koin application for the SDK, built by start from the host's application
 * context and a chosen environment, so SDK dependencies stay apart from any global Koin of the
 * host app. get returns that instance or throws until start has run. The two loggers are lateinit
 * and must be assigned before use.
 */
package sk.telvotec.auth

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import sk.telvotec.auth.di.apiModule
import sk.telvotec.auth.di.appModule
import sk.telvotec.auth.di.repositoryModule
import sk.telvotec.auth.di.serviceModule
import sk.telvotec.auth.di.useCaseModule
import sk.telvotec.auth.di.viewModelModule
import sk.telvotec.base.utils.loggers.RestLogger
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.core.data.interactors.params.Environment

object EIDAuth {

    lateinit var timberLogger: TimberCrashLogger
    lateinit var restLogger: RestLogger

    private val appModules: List<Module> = listOf(
        appModule,
        viewModelModule
    )

    private val interactionModules: List<Module> = listOf(
        useCaseModule,
        repositoryModule,
        serviceModule,
        apiModule
    )

    var environment: Environment? = null

    private var app: KoinApplication? = null

    fun get(): KoinApplication {
        // Throws IllegalStateException if start has not been called yet.
        return app ?: throw IllegalStateException("KoinApplication for EIDAuth SDK has not been started")
    }

    /**
     * Reading an unassigned lateinit logger would throw, so callers can check both first.
     */
    fun isLoggerInitialized () = ::timberLogger.isInitialized && ::restLogger.isInitialized

    fun start(applicationContext: Context, environment: Environment) {
        this.environment = environment
        // A second call to start replaces the previous instance.
        app = koinApplication {
            androidContext(applicationContext)
            modules(appModules.plus(interactionModules))
        }
    }
}

/*
 * Holds the SDK's own Koin application, built from app-level and interaction module lists. start
 * must run before get.
 */
package sk.telvotec.tutorial

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import sk.telvotec.tutorial.di.apiModule
import sk.telvotec.tutorial.di.appModule
import sk.telvotec.tutorial.di.repositoryModule
import sk.telvotec.tutorial.di.serviceModule
import sk.telvotec.tutorial.di.useCaseModule
import sk.telvotec.tutorial.di.viewModelModule

object EIDTutorial {

    @JvmField
    val appModules: List<Module> = listOf(
        appModule,
        viewModelModule
    )

    @JvmField
    val interactionModules: List<Module> = listOf(
        useCaseModule,
        repositoryModule,
        serviceModule,
        apiModule
    )

    @JvmField
    var app : KoinApplication? = null

    /**
     * check throws IllegalStateException with this message when start has not run.
     */
    fun get(): KoinApplication {
        check(app != null) {
            "KoinApplication for EIDTutorial SDK has not been started"
        }
        return app as KoinApplication
    }

    /**
     * Each call replaces app with a new instance. koinApplication builds an isolated container
     * that is not registered as the global Koin context.
     */
    fun start(applicationContext: Context) {
        app = koinApplication {
            androidContext(applicationContext)
            // Modules load in list order: app and view model, then use case, repository, service
            // and API.
            modules(appModules + interactionModules)
        }
    }
}

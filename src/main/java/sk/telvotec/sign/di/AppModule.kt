/*
 * Registers the app-wide singletons in a Koin module: logging, dispatchers, preferences and the
 * HTTP stack. The network pieces chain together. The REST logger feeds the logging interceptor,
 * which joins the certificate pinner and session cookie jar in one OkHttpClient, and that client
 * backs Retrofit. Every definition uses single, so each type resolves to one shared instance.
 */
package sk.telvotec.sign.di

import android.content.Context
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import sk.telvotec.sign.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.base.utils.loggers.RestLogger
import sk.telvotec.base.utils.loggers.TimberCrashLogger
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.base.utils.managers.preferences.PreferencesImpl
import sk.telvotec.core.utils.common.SessionCookieJar
import sk.telvotec.sign.utils.SignConstants
import java.util.concurrent.TimeUnit

val appModule = module {
    single { TimberCrashLogger() }
    single { AppDispatchers() }
    // Bound to the Preferences interface, so callers must ask for Preferences, not
    // PreferencesImpl; resolving it needs a Context defined elsewhere in the graph.
    single<Preferences> { PreferencesImpl(get<Context>()) }
    single { RestLogger() }
    single { GsonConverterFactory.create() }
    single {
        HttpLoggingInterceptor(get<RestLogger>())
            .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC)
    }
    single { SessionCookieJar() }
    single {
        // Calls to these three hosts fail unless the server chain holds a key matching one of the
        // four pins; other hosts are not pinned.
        CertificatePinner.Builder()
            .add("eid.vendor.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=")
            .add("eidas.ministry.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=")
            .add("teidas.ministry.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=")
            .build()
    }
    single {
        OkHttpClient.Builder()
            .certificatePinner(get<CertificatePinner>())
            .addInterceptor(get<HttpLoggingInterceptor>())
            .connectTimeout(SignConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(SignConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .cookieJar(get<SessionCookieJar>())
            .build()
    }
    single {
        Retrofit.Builder()
            .baseUrl("http://localhost/")
            .addConverterFactory(get<GsonConverterFactory>())
            .client(get<OkHttpClient>())
            .build()
    }
}
